/*
 * Clears the search bar text on the given view model when invoked.
 */
package com.flipboard.customFeed

internal class ClearSearchTextAction(
    private val viewModel: CustomFeedViewModel
) : () -> Unit {
    override fun invoke() {
        this.viewModel.clearSearchBarText()
    }
}
