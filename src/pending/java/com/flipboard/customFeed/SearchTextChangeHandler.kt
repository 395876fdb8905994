/*
 * Passes each new search bar text straight to the view model's onSearchBarTextChanged.
 */
package com.flipboard.customFeed

internal class SearchTextChangeHandler(
    private val viewModel: CustomFeedViewModel
) : (String) -> Unit {
    override fun invoke(newQuery: String) {
        this.viewModel.onSearchBarTextChanged(newQuery)
    }
}
