/*
 * Inflates the feed header row and shows a HeaderItem's title, using setTextOrGone to hide the
 * view when there is no title.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import util.setTextOrGone

class FeedHeaderViewHolder(parent: ViewGroup)
    : BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_feed_header, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(R.id.tv_player_feed_header_title)

    override fun bind(item: ViewItem) {
        // The cast throws ClassCastException if any other item type is bound here.
        setTextOrGone(titleView, (item as HeaderItem).title)
    }
}
