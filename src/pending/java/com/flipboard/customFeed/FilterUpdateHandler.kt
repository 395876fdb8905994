/*
 * Applies a source toggle within one filter type: true adds the source to that filter type in the
 * view model, and false removes it.
 */
package com.flipboard.customFeed

class FilterUpdateHandler(
    private val presenter: CustomFeedPresenter
) : ((FilterType, FeedSource, Boolean) -> Unit) {
    override fun invoke(filterType: FilterType, feedSource: FeedSource, isSelected: Boolean) {
        onFilterUpdated(filterType, feedSource, isSelected)
    }

    private fun onFilterUpdated(filterType: FilterType, feedSource: FeedSource, isSelected: Boolean) {
        // Both branches pass the same filter type and source, so only the boolean chooses which
        // call is made.
        if (isSelected) {
            presenter.viewModel.addFilterSource(filterType, feedSource)
        } else {
            presenter.viewModel.removeFilterSource(filterType, feedSource)
        }
    }
}
