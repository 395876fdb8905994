package flipboard.gui.actionbar

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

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

    /** Shows the up button when [showUp]; [onUp], when given, handles it instead of the screen. */
    fun setupNavigation(showUp: Boolean, showHomeOnUp: Boolean, onUp: OnClickListener?) {
        if (showUp) initialize()
        onUp?.let { setNavigationOnClickListener(it) }
    }

    /**
     * The actions on [item] (shown from [section]): share, when [canShare], sends the item's page
     * with its title. [navFrom] names the screen; [showSocialActions] asks for the social actions.
     */
    fun setupItemActions(section: Section?, item: FeedItem, canShare: Boolean, sourceItem: FeedItem?, navFrom: String, showSocialActions: Boolean) {
        menu.clear()
        val url = item.sourceURL
        if (canShare && url != null) {
            menu.add(R.string.share_item).setShowAsActionFlags(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM).setOnMenuItemClickListener {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url).putExtra(Intent.EXTRA_SUBJECT, item.strippedTitle)
                context.startActivity(Intent.createChooser(send, null))
                true
            }
        }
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
