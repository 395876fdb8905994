package display

import flipboard.model.FeedItem

/** The display style that usage events report for an item: its type ("image", "post", "video"...). */
object DisplayStyles {
    @JvmStatic
    fun styleOf(item: FeedItem): String? = item.type
}
