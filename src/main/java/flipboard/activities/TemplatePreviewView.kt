/*
 * Custom view that paints a page template as a gray backdrop with one numbered, colored rectangle
 * per area. onMeasure derives the height from the given width and the screen's aspect ratio.
 * onDraw scales each area's fractional position and size to that box.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.flipboard.data.models.PageTemplate
import flipboard.service.FlipboardManager
import util.ScreenUtil

/**
 * A View that draws the layout of a page given the size, orientation, and template.
 */
@SuppressLint("ViewConstructor")
internal class TemplatePreviewView(context: Context,
                                   private val template: PageTemplate, private val portrait: Boolean, private val isAvailable: Boolean) : View(context) {
    private var paint = Paint().apply {
        // 16 * 2 scaled by display density gives 32 density pixels; the user's font scale is not
        // applied.
        val sp = 16 * 2 * resources.displayMetrics.density
        textSize = sp
        typeface = FlipboardManager.instance.typeface
        isAntiAlias = true
    }

    fun colorForPosition(position: Int): Int {
        // Colors cycle red, green, blue, and brightness steps by 60 every three positions, wrapped
        // into 128..255. For example, position 4 gives 4/3=1, 60%128=60, v=188, and 4%3=1 picks
        // green.
        val v = 128 + position / 3 * 60 % 128
        return when(position % 3) {
            0 -> Color.rgb(v, 0, 0)
            1 -> Color.rgb(0, v, 0)
            else -> Color.rgb(0, 0, v)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height
        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        // Landscape uses areasLandscape when it is present, and the portrait areas otherwise.
        val areas = if (portrait) template.areas else template.areasLandscape ?: template.areas

        var index = 0
        for (area in areas) {
            // Area values are fractions of the view, so x=0.5 on a view 400px wide gives left=200.
            val left = area.x * width
            val top = area.y * height
            val right = left + area.width * width
            val bottom = top + area.height * height

            paint.color = if (isAvailable) colorForPosition(index) else Color.LTGRAY
            // Inset by 2px on each side, so the gray backdrop shows as a border between areas.
            canvas.drawRect(left + 2, top + 2, right - 2, bottom - 2, paint)

            paint.color = Color.WHITE

            val text = (index + 1).toString()
            // Centers the label horizontally by half its measured width, and sets the baseline
            // half the text size below the area's midpoint.
            canvas.drawText(text,
                    left + (right - left) / 2 - paint.measureText(text) / 2,
                    top + (bottom - top) / 2 + paint.getTextSize() / 2, paint)
            index++
        }
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val displayWidth = ScreenUtil.getScreenWidth()
        val displayHeight = ScreenUtil.getScreenHeight()
        // The ratio is long side over short side, so it is at least 1 and orientation alone
        // decides the shape. For example, a 1080x1920 screen gives 1.78, so a portrait view 360px
        // wide is 640 tall and a landscape one is 202.
        val ratio = maxOf(displayWidth, displayHeight).toFloat() / minOf(displayWidth, displayHeight)
        if (portrait) {
            setMeasuredDimension(width, (width * ratio).toInt())
        } else {
            setMeasuredDimension(width, (width / ratio).toInt())
        }
    }
}
