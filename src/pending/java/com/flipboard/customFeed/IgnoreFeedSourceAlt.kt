/*
 * A FeedSource callback whose invoke has an empty body.
 */
package com.flipboard.customFeed

internal object IgnoreFeedSourceAlt : (FeedSource) -> Unit {
    override fun invoke(feedSource: FeedSource) {
    }
}
