package flipboard.gui.section

import flipboard.model.FeedItem

object ShareActions {
    /** Sharing [item], with [shareText] offered along with it. */
    class Args(val item: FeedItem, val shareText: String? = null)
}
