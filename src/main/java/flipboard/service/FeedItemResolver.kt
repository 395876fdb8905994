package flipboard.service

import flipboard.model.FeedItem

object FeedItemResolver {
    /** The item that [item] stands for: the one it refers to, or itself. */
    @JvmStatic
    fun resolve(item: FeedItem?): FeedItem? = item?.refersTo ?: item
}
