/*
 * Four video-list item kinds: current-video info, header, video item and no-more-videos.
 */
package flipboard.activities

enum class VideoListItemType {
    CURRENT_VIDEO_INFO, HEADER, VIDEO_ITEM, NO_MORE_VIDEOS
}
