/*
 * Function value that forwards a requested page to the view model's screen-change handler, so
 * callers need no view model reference.
 */
package com.flipboard.customFeed

class ChangeScreenReference(
    private val viewModel: CustomFeedViewModel
) : ((CustomFeedPage) -> Unit){

    override fun invoke(page: CustomFeedPage) {
        onChangeScreen(page)
    }

    private fun onChangeScreen(page: CustomFeedPage) {
        viewModel.onChangeScreen(page)
    }

}
