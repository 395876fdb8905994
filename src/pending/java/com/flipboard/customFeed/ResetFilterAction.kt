/*
 * Shows the source editor and then clears the search bar text, in that order.
 */
package com.flipboard.customFeed

class ResetFilterAction(
    private val presenter: CustomFeedPresenter
) : (() -> Unit) {
    override fun invoke() {
        presenter.viewModel.showSourceEditor()
        presenter.viewModel.clearSearchBarText()
    }
}
