/*
 * Binds a VideoItem into a feed row with thumbnail, title, publisher, duration and timestamp, and
 * reports clicks on the whole row to onClickVideo. bind stores the entry, so the click listener
 * set once at construction always passes the video bound most recently.
 */
package flipboard.activities

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.util.ImageLoader
import ui.util.TimeFormatter
import util.setTextOrGone
import video.ListEntry
import video.ValidVideoItem

class VideoItemViewHolder(
    parent: ViewGroup,
    private val onClickVideo: (ListEntry<FeedItem>) -> Unit
) : BaseViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.tv_player_item_video, parent, false)
) {
    private val mediaView = itemView.findViewById<FLMediaView>(R.id.tv_player_item_video_media)
    private val titleView = itemView.findViewById<TextView>(R.id.tv_player_item_video_title)
    private val durationView = itemView.findViewById<TextView>(R.id.tv_player_item_playback_duration)
    private val publisherNameView = itemView.findViewById<TextView>(R.id.tv_player_item_video_publisher_name)
    private val publisherAvatarView = itemView.findViewById<FLMediaView>(R.id.tv_player_item_video_publisher_avatar)
    private val timestampView = itemView.findViewById<TextView>(R.id.tv_player_item_video_timestamp)

    /**
     * lateinit, so a click before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var videoItem: ValidVideoItem<FeedItem>

    init {
        // Reads videoItem at click time, so a recycled row reports its current entry.
        itemView.setOnClickListener { onClickVideo(videoItem) }
    }

    override fun bind(item: ViewItem) {
        // The cast throws if any other ViewItem type is bound here.
        videoItem = (item as VideoItem).videoItem
        val context: Context = itemView.context
        val loader = ImageLoader.with(context)
        loader.load(videoItem.imageUrl).into(mediaView)
        titleView.text = videoItem.title
        publisherNameView.text = videoItem.sectionLink?.name
        // The duration is converted to Long and formatted, so 125 seconds becomes 02:05; a null
        // duration passes null to setTextOrGone.
        setTextOrGone(durationView, videoItem.duration?.toLong()?.let { DateUtils.formatElapsedTime(it) })
        // The avatar is loaded only when the section link has an image, and hidden otherwise so
        // that a recycled row drops a stale avatar.
        if (videoItem.sectionLink?.image != null) {
            publisherAvatarView.visibility = View.VISIBLE
            ImageLoader.with(itemView.context).circleCrop()
                .load(videoItem.sectionLink?.image)
                .into(publisherAvatarView)
        } else {
            publisherAvatarView.visibility = View.GONE
        }
        // A null timestamp passes null to setTextOrGone.
        setTextOrGone(timestampView, videoItem.timestamp?.let { TimeFormatter.formatTimestamp(it, itemView.context, false) })
    }
}
