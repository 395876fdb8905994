/*
 * Binds the actions row of a feed entry: it shows or hides the remove button according to the
 * binder's flags and fills the elapsed-time label. The flags are fixed when the binder is built,
 * so one binder serves each bind of its row view.
 */
package items

import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.model.FeedItem
import torrilia.FeedActionHandler
import ui.util.TimeFormatter
import util.setTextOrGone
import video.ListEntry
import video.ValidVideoItem

/** Binds the item actions of a row: the remove button, and how long ago the item was published. */
class ItemBinder(itemView: View, private val actionHandler: FeedActionHandler, private val showRemoveButton: Boolean, private val showElapsedTime: Boolean) {
    private val removeButton: View = itemView.findViewById(R.id.item_remove_button)
    private val elapsedTimeView: TextView = itemView.findViewById(R.id.item_elapsed_time)

    fun bind(entry: ListEntry<FeedItem>) {
        removeButton.visibility = if (showRemoveButton) View.VISIBLE else View.GONE
        // The listener is set again on every bind, so a reused row removes the entry it now shows.
        // It is set even when the button is hidden.
        removeButton.setOnClickListener { actionHandler.removeItem(entry.sourceItem) }
        // Only video entries carry a timestamp. Any other entry, or a binder with elapsed time
        // turned off, passes null to setTextOrGone.
        val timestamp = (entry as? ValidVideoItem)?.timestamp?.takeIf { showElapsedTime }
        setTextOrGone(elapsedTimeView, timestamp?.let { TimeFormatter.formatTimestamp(it, elapsedTimeView.context, true) })
    }
}
