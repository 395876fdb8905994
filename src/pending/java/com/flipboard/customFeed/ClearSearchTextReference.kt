/*
 * No-argument callback that clears the search bar text held by the view model.
 */
package com.flipboard.customFeed

class ClearSearchTextReference(
    private val viewModel: CustomFeedViewModel
) : (() -> Unit) {

    override fun invoke() {
        clearSearchText()
    }

    private fun clearSearchText() {
        viewModel.clearSearchBarText()
    }
}
