/*
 * No-argument callback that tells the view model the landing page step is complete.
 */
package com.flipboard.customFeed

class LandingPageCompleteReference(
    private val viewModel: CustomFeedViewModel
) : (()-> Unit) {
    override fun invoke() {
        onLandingPageComplete()
    }

    private fun onLandingPageComplete() {
         viewModel.onLandingPageComplete()
    }
}
