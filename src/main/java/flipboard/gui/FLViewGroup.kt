package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/** A view group that measures and places its children itself, with margins, in the app's views. */
abstract class FLViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    /** Measures [child] within the specs, less this view's padding and the child's margins. */
    fun measureChildView(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child.visibility != View.GONE) measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
    }

    companion object {
        private fun params(child: View) = child.layoutParams as? ViewGroup.MarginLayoutParams

        /** The height [child] takes with its margins; 0 when it is gone. */
        @JvmStatic
        fun heightOf(child: View): Int =
            if (child.visibility == View.GONE) 0 else child.measuredHeight + (params(child)?.let { it.topMargin + it.bottomMargin } ?: 0)

        /** The width [child] takes with its margins; 0 when it is gone. */
        @JvmStatic
        fun widthOf(child: View): Int =
            if (child.visibility == View.GONE) 0 else child.measuredWidth + horizontalMargins(child)

        @JvmStatic
        fun horizontalMargins(child: View): Int = params(child)?.let { it.leftMargin + it.rightMargin } ?: 0

        /** Measures [child] within the specs less its margins and the space already used; gone children are skipped. */
        @JvmStatic
        fun measureWithMargins(child: View, widthMeasureSpec: Int, widthUsed: Int, heightMeasureSpec: Int, heightUsed: Int) {
            if (child.visibility == View.GONE) return
            val p = child.layoutParams as ViewGroup.MarginLayoutParams
            child.measure(
                ViewGroup.getChildMeasureSpec(widthMeasureSpec, p.leftMargin + p.rightMargin + widthUsed, p.width),
                ViewGroup.getChildMeasureSpec(heightMeasureSpec, p.topMargin + p.bottomMargin + heightUsed, p.height)
            )
        }

        /** Measures [child] within the specs less its margins. */
        @JvmStatic
        fun measure(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)

        /** Places [child] as a row from [top] down, aligned between [left] and [right]; returns the height it takes. */
        @JvmStatic
        fun layoutDown(child: View, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (child.visibility == View.GONE) return 0
            val x = horizontalPosition(child, left, right, gravity)
            val y = top + (params(child)?.topMargin ?: 0)
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            return heightOf(child)
        }

        /** Places [child] as a row ending at [bottom], aligned between [left] and [right]; returns the height it takes. */
        @JvmStatic
        fun layoutUp(child: View, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (child.visibility == View.GONE) return 0
            val y = bottom - (params(child)?.bottomMargin ?: 0) - child.measuredHeight
            val x = horizontalPosition(child, left, right, gravity)
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            return heightOf(child)
        }

        /** Places [child] from [left], between [top] and [bottom] as [gravity] says; returns the width it takes. */
        @JvmStatic
        fun layoutInline(child: View, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (child.visibility == View.GONE) return 0
            val x = left + (params(child)?.leftMargin ?: 0)
            val y = verticalPosition(child, top, bottom, gravity)
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            return widthOf(child)
        }

        /** Places [child] ending at [right]; returns the width it takes. */
        @JvmStatic
        fun layoutRightAligned(child: View, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (child.visibility == View.GONE) return 0
            val x = right - (params(child)?.rightMargin ?: 0) - child.measuredWidth
            val y = verticalPosition(child, top, bottom, gravity)
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            return widthOf(child)
        }

        /** Lays [child] over the whole box. */
        @JvmStatic
        fun layoutFill(child: View, left: Int, top: Int, right: Int, bottom: Int) {
            if (child.visibility != View.GONE) child.layout(left, top, right, bottom)
        }

        private fun horizontalPosition(child: View, left: Int, right: Int, gravity: Int): Int {
            val p = params(child)
            return when (Gravity.getAbsoluteGravity(gravity, child.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.CENTER_HORIZONTAL -> left + (right - left - child.measuredWidth) / 2
                Gravity.RIGHT -> right - (p?.rightMargin ?: 0) - child.measuredWidth
                else -> left + (p?.leftMargin ?: 0)
            }
        }

        private fun verticalPosition(child: View, top: Int, bottom: Int, gravity: Int): Int {
            val p = params(child)
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.CENTER_VERTICAL -> top + (bottom - top - child.measuredHeight) / 2
                Gravity.BOTTOM -> bottom - (p?.bottomMargin ?: 0) - child.measuredHeight
                else -> top + (p?.topMargin ?: 0)
            }
        }
    }
}
