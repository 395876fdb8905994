package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.StringRes
import flipboard.core.R

/**
 * A list of sources under its toolbar (content_drawer_menu): the rows go to [adapter]; a message
 * takes the list's place when there is nothing to show.
 */
class ContentDrawerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    @JvmField
    val adapter = FeedSource(context, null, null, false)

    /** The key of the list's next page, as the last page named it. */
    var pageKey: String? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<ListView>(R.id.menu_list_common).adapter = adapter
    }

    /** Shows [message] instead of the list, with a spinner while [loading]. */
    fun showMessage(@StringRes message: Int, loading: Boolean) {
        findViewById<ListView>(R.id.menu_list_common).visibility = View.GONE
        findViewById<TextView>(R.id.content_drawer_message).apply {
            setText(message)
            visibility = View.VISIBLE
        }
        findViewById<View>(R.id.content_drawer_progress).visibility = if (loading) View.VISIBLE else View.GONE
    }
}
