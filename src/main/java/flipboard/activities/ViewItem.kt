/*
 * Sealed base of the video list rows; each subclass fixes its VideoListItemType through this
 * constructor.
 */
package flipboard.activities

sealed class ViewItem(val viewType: VideoListItemType)
