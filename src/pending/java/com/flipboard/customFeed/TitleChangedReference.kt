/*
 * Forwards each edit of the title text to the view model as it happens, without any checks.
 */
package com.flipboard.customFeed

class TitleChangedReference(
    private val viewModel: CustomFeedViewModel
) : ((String) -> Unit){

    override fun invoke(title: String) {
        onTitleChanged(title)
    }

    private fun onTitleChanged(title: String) {
        viewModel.onTitleChanged(title)
    }
}
