/*
 * Draws an accent-coloured rectangle over part of its width, and repaints whenever progress is
 * set.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import util.CollectionUtil

/** A thin bar filled as far as [progress] (0 to 100) says. */
class FLProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * The colour is resolved once, from the theme's colorAccent, when the view is built.
     */
    private val paint = Paint().apply { color = CollectionUtil.resolveThemeColor(context, android.R.attr.colorAccent) }

    var progress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        // For example, a width of 400 and progress of 25 fill from 0 to 100 pixels.
        canvas.drawRect(0f, 0f, width * progress / 100f, height.toFloat(), paint)
    }
}
