/*
 * No-argument callback that tells the view model that setting up the filter is complete.
 */
package com.flipboard.customFeed

class SetFilterCompleteReference(
    private val viewModel: CustomFeedViewModel
) : (() -> Unit) {
    override fun invoke() {
        onSetFilterComplete()
    }

    private fun onSetFilterComplete() {
        viewModel.onSetFilterComplete()
    }
}
