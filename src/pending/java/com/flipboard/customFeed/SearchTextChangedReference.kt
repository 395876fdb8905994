/*
 * Forwards each change to the search bar text, including an empty string, to the view model
 * without filtering it.
 */
package com.flipboard.customFeed

class SearchTextChangedReference(
    private val viewModel: CustomFeedViewModel
) : ((String) -> Unit) {

    override fun invoke(text: String) {
        onSearchTextChanged(text)
    }

    private fun onSearchTextChanged(text: String) {
        viewModel.onSearchBarTextChanged(text)
    }
}
