/*
 * Switches the view model to the review filters page, then clears the search bar text.
 */
package com.flipboard.customFeed

class ReviewFiltersAction(
    private val presenter: CustomFeedPresenter
) : (() -> Unit) {
    override fun invoke() {
        presenter.viewModel.onChangeScreen(CustomFeedPage.ReviewFilters)
        presenter.viewModel.clearSearchBarText()
    }
}
