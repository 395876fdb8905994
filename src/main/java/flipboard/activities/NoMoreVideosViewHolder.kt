/*
 * Inflates the static end-of-feed row; bind ignores the item because the row has no per-item
 * content.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R

class NoMoreVideosViewHolder(parent: ViewGroup) :
    BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_no_more_videos, parent, false)) {

    override fun bind(item: ViewItem) {
        // End of list. Do nothing
    }
}
