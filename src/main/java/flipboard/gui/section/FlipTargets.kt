package flipboard.gui.section

import flipboard.model.FeedItem

/** What is flipped into a magazine: an item, or a web address. */
sealed class FlipTargets {
    class ItemTarget(val item: FeedItem, val service: String? = null, val topicName: String? = null) : FlipTargets()

    class UrlTarget(val url: String) : FlipTargets()
}
