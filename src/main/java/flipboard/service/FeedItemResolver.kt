package flipboard.service

import flipboard.model.FeedItem

object FeedItemResolver {
    /** The item that [item] stands for (its primary item). */
    @JvmStatic
    fun resolve(item: FeedItem?): FeedItem? = item?.primaryItem
}
