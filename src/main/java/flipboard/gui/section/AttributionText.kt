package flipboard.gui.section

import flipboard.model.FeedItem

/** The words that name an item where it is shown or kept. */
object AttributionText {
    /** A name for [item]'s image (its title), or [fallback] when it has none. */
    @JvmStatic
    fun imageTitle(item: FeedItem, fallback: String): String = item.strippedTitle?.takeIf { it.isNotBlank() } ?: fallback
}
