package com.flipboard.customFeed

/**
 * Callback for rows that must not react to taps. Every call does nothing, whatever the source.
 */
internal object CustomFeedPresenterIgnoreSource : (FeedSource) -> Unit {
    override fun invoke(feedSource: FeedSource) {
        ignoreSource(feedSource)
    }

    // Accepts the source without acting on it.
    fun ignoreSource(feedSource: FeedSource) {
    }
}
