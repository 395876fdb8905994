/*
 * Holds one FeedSource and calls onToggle with it whatever Boolean arrives.
 */
package com.flipboard.customFeed

internal class FeedSourceToggleHandlerAlt(
    private val onToggle: (FeedSource) -> Unit,
    private val feedSource: FeedSource
) : (Boolean) -> Unit {
    override fun invoke(check: Boolean) {
        onToggle(feedSource)
    }
}
