/*
 * List row holding the title text for a feed header.
 */
package flipboard.activities

class HeaderItem(val title: String) : ViewItem(VideoListItemType.HEADER)
