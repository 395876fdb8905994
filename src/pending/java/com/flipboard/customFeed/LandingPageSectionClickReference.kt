/*
 * Forwards a clicked expandable landing page section to the view model, which decides what the
 * click does; this class keeps no state of its own.
 */
package com.flipboard.customFeed

class LandingPageSectionClickReference(
    private val viewModel: CustomFeedViewModel
) : (LandingPageExpandableSections) -> Unit {

    override fun invoke(section: LandingPageExpandableSections) {
        onLandingPageSectionClick(section)
    }

    private fun onLandingPageSectionClick(section: LandingPageExpandableSections) {
        viewModel.onLandingPageExpandableSectionClick(section)
    }
}
