/*
 * Turns a feed source toggle into a view model call: a selected source is added and a deselected
 * one is removed.
 */
package com.flipboard.customFeed

class FeedSourceSelectionHandler(
    private val presenter: CustomFeedPresenter
) : ((FeedSource, Boolean) -> Unit) {

    override fun invoke(feedSource: FeedSource, isSelected: Boolean) {
        onFeedSourceSelected(feedSource, isSelected)
    }

    private fun onFeedSourceSelected(feedSource: FeedSource, isSelected: Boolean) {
        // The boolean is taken as the new state, so true adds and false removes, with no other
        // check.
        if (isSelected) {
            presenter.viewModel.addFeedSource(feedSource)
        } else {
            presenter.viewModel.removeFeedSource(feedSource)
        }
    }
}
