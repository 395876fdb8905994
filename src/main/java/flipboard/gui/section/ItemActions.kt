package flipboard.gui.section

import flipboard.model.FeedItem

/** The arguments of an action on one item. */
object ItemActions {
    class ItemActionArgs(val item: FeedItem)
}
