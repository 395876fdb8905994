package flipboard.gui.actionbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar
import flipboard.core.R

/** The screens' toolbar: an up button, a title and the screen's menu, with an optional divider below. */
class FLToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs) {
    private val dividerPaint = Paint().apply { color = context.getColor(R.color.toolbar_divider) }
    private var dividerEnabled = false

    init {
        setWillNotDraw(false)
    }

    /** Shows the up button; the screen's [flipboard.activities.FlipboardActivity.setupToolbar] makes it navigate up. */
    fun initialize() {
        setNavigationIcon(R.drawable.abc_ic_ab_back_material)
        setNavigationContentDescription(R.string.abc_action_bar_up_description)
    }

    fun setDividerEnabled(enabled: Boolean) {
        dividerEnabled = enabled
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dividerEnabled) {
            val thickness = resources.displayMetrics.density
            canvas.drawRect(0f, height - thickness, width.toFloat(), height.toFloat(), dividerPaint)
        }
    }
}
