/*
 * No-argument callback that tells the view model the title has been entered.
 */
package com.flipboard.customFeed

class TitleEnteredReference(
    private val viewModel: CustomFeedViewModel
) : (() -> Unit){
    override fun invoke() {
       onTitleEntered()
    }

    private fun onTitleEntered() {
       viewModel.onTitleEntered()
    }
}
