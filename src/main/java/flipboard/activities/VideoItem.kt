/*
 * List row carrying one playable video entry for the feed.
 */
package flipboard.activities

import flipboard.model.FeedItem
import video.ValidVideoItem

class VideoItem(val videoItem: ValidVideoItem<FeedItem>) : ViewItem(VideoListItemType.VIDEO_ITEM)
