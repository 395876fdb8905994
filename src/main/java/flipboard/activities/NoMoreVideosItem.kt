package flipboard.activities

/**
 * End of player feed
 */
class NoMoreVideosItem : ViewItem(VideoListItemType.NO_MORE_VIDEOS)
