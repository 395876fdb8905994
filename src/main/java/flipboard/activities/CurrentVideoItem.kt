/*
 * List row carrying the video entry shown as the current video's info.
 */
package flipboard.activities

import flipboard.model.FeedItem
import video.ListEntry

class CurrentVideoItem(val videoItem: ListEntry<FeedItem>) : ViewItem(VideoListItemType.CURRENT_VIDEO_INFO)
