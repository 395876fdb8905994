/*
 * Keeps a flat list of ViewItem rows; each row's view type is an enum ordinal that selects which
 * holder to create. setVideos replaces every row and refreshes the whole list. addItem appends one
 * video row and announces only that insertion.
 */
package flipboard.activities

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedItem
import flipboard.model.toVideoItem
import torrilia.FeedActionHandler
import video.ListEntry
import video.ValidVideoItem

/** Displays the current video, a header and the videos that follow it; asks for more items near the end of the list */
internal class VideoListAdapter(
    private val actionHandler: FeedActionHandler,
    private val onClickVideo: (item: ListEntry<FeedItem>) -> Unit
) : RecyclerView.Adapter<BaseViewHolder>() {
    private val items: MutableList<ViewItem> = mutableListOf()

    override fun getItemCount() = items.size

    /**
     * The enum ordinal is decoded back with values()[viewType] in onCreateViewHolder, so both
     * sides rely on the same enum order.
     */
    override fun getItemViewType(position: Int): Int = items[position].viewType.ordinal

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bind(items[position])

        // Fires when binding reaches the last six rows; with 10 items, any position from 4 up
        // calls loadMore, and it is called again on each such bind.
        if (position + 5 >= items.size - 1) {
            actionHandler.loadMore()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        when (VideoListItemType.values()[viewType]) {
            VideoListItemType.CURRENT_VIDEO_INFO -> CurrentVideoInfoViewHolder(parent, actionHandler)
            VideoListItemType.HEADER -> FeedHeaderViewHolder(parent)
            VideoListItemType.VIDEO_ITEM -> VideoItemViewHolder(parent, onClickVideo)
            VideoListItemType.NO_MORE_VIDEOS -> NoMoreVideosViewHolder(parent)
        }

    fun addItem(item: ValidVideoItem<FeedItem>) {
        items.add(VideoItem(item))
        // Only the inserted row is announced, so views for existing rows are kept.
        notifyItemInserted(items.lastIndex)
    }

    fun setVideos(item: FeedItem?, videos: List<ValidVideoItem<FeedItem>>, headerTitle: String) {
        // Rows are rebuilt in this order: the current video if it converts, then the header, then
        // the videos or a single no-more-videos row.
        items.clear()

        if (item != null) {
            item.toVideoItem(false)?.let {
                items.add(CurrentVideoItem(it))
            }
        }

        items.add(HeaderItem(headerTitle))

        if (videos.isEmpty()) {
            items.add(NoMoreVideosItem())
        } else {
            videos.forEach { items.add(VideoItem(it)) }
        }

        // The whole list was replaced, so a full change notification is used.
        notifyDataSetChanged()
    }
}
