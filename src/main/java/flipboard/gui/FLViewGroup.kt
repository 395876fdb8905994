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

    /** Measures [child] within the specs, less its margins. */
    fun measureChildView(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child.visibility != View.GONE) measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
    }

    /** Places [child] at [top], within [left] and [right] as [gravity] says. */
    fun layoutWithGravity(child: View, top: Int, left: Int, right: Int, gravity: Int) = LayoutUtils.layoutBlock(child, top, left, right, gravity)

    object LayoutUtils {
        private fun params(child: View) = child.layoutParams as? MarginLayoutParams

        /** The height [child] takes with its margins; 0 when it is gone. */
        @JvmStatic
        fun measuredHeight(child: View): Int =
            if (child.visibility == View.GONE) 0 else child.measuredHeight + (params(child)?.let { it.topMargin + it.bottomMargin } ?: 0)

        @JvmStatic
        fun horizontalMargins(child: View): Int = params(child)?.let { it.leftMargin + it.rightMargin } ?: 0

        /** Places [child] as a row from [top], aligned between [left] and [right]; returns the height it takes. */
        @JvmStatic
        fun layoutBlock(child: View, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (child.visibility == View.GONE) return 0
            val p = params(child)
            val width = child.measuredWidth
            val x = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.CENTER_HORIZONTAL -> left + (right - left - width) / 2
                Gravity.RIGHT, Gravity.END -> right - (p?.rightMargin ?: 0) - width
                else -> left + (p?.leftMargin ?: 0)
            }
            val y = top + (p?.topMargin ?: 0)
            child.layout(x, y, x + width, y + child.measuredHeight)
            return measuredHeight(child)
        }

        /** Places [child] from [left], between [top] and [bottom] as [gravity] says; returns the width it takes. */
        @JvmStatic
        fun layoutInline(child: View, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (child.visibility == View.GONE) return 0
            val x = left + (params(child)?.leftMargin ?: 0)
            val y = verticalPosition(child, top, bottom, gravity)
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            return child.measuredWidth + horizontalMargins(child)
        }

        /** Places [child] ending at [right]; returns the width it takes. */
        @JvmStatic
        fun layoutRightAligned(child: View, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (child.visibility == View.GONE) return 0
            val x = right - (params(child)?.rightMargin ?: 0) - child.measuredWidth
            val y = verticalPosition(child, top, bottom, gravity)
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            return child.measuredWidth + horizontalMargins(child)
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
