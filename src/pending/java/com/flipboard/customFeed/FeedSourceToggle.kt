/*
 * Routes a selection change on a feed source to the presenter's view model: true adds the source,
 * false removes it.
 */
package com.flipboard.customFeed

internal class FeedSourceToggle(
    private val presenter: CustomFeedPresenter
) : (FeedSource, Boolean) -> Unit {
    override fun invoke(
        feedSource: FeedSource,
        selected: Boolean
    ) {
        if (selected) {
            CustomFeedPresenter.readViewModel(this.presenter).addFeedSource(feedSource)
        } else {
            CustomFeedPresenter.readViewModel(this.presenter).removeFeedSource(feedSource)
        }
    }
}
