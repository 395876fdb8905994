package flipboard.activities

import flipboard.model.FeedItem
import video.VideoEntry

/**
 * Row describing the video now playing, shown as CURRENT_VIDEO_INFO.
 */
class CurrentVideoItem(val videoItem: VideoEntry<FeedItem>) : ViewItem(VideoListItemType.CURRENT_VIDEO_INFO)
