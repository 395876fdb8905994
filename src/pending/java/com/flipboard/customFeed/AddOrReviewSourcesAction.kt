/*
 * Sends ReviewSources to onPage when state already has sources, otherwise AddSources; state is
 * checked at each call.
 */
package com.flipboard.customFeed

internal class AddOrReviewSourcesAction(
    private val state: LandingPageUiState,
    private val onPage: (CustomFeedStep) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (state.isHasSources) {
            onPage(CustomFeedStep.ReviewSources)
        } else {
            onPage(CustomFeedStep.AddSources)
        }
    }
}
