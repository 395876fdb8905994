/*
 * A callback that reports the ReviewFilters step to onStep.
 */
package com.flipboard.customFeed

internal class CustomFeedPresenterReviewFiltersAction(private val onStep: (CustomFeedStep) -> Unit) :
    () -> Unit {
    override fun invoke() {
        onStep(CustomFeedStep.ReviewFilters)
    }
}
