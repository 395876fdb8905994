/*
 * Adapts a (FeedSource, Boolean) callback to onSelect by dropping the Boolean.
 */
package com.flipboard.customFeed

internal class FeedSourceClickHandler(
    private val onSelect: (FeedSource) -> Unit
) : (FeedSource, Boolean) -> Unit {
    override fun invoke(feedSource: FeedSource, checked: Boolean) {
        onSelect(feedSource)
    }
}
