/*
 * Wraps a single FeedItem in an immutable holder.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

class FeedItemWrapper(val item: FeedItem)
