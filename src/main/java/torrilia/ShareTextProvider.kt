package torrilia

import flipboard.model.FeedItem

/** The text that a share or a comment starts with: the item's title and its link. */
object ShareTextProvider {
    @JvmStatic
    fun getShareText(item: FeedItem): String = listOfNotNull(item.strippedTitle, item.sourceURL).joinToString(" ")
}
