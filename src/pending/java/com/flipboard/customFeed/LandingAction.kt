/*
 * When invoked, sets the presenter's view model back to the Landing screen step.
 */
package com.flipboard.customFeed

internal class LandingAction(
    private val presenter: CustomFeedPresenter
) : () -> Unit {
    override fun invoke() {
        CustomFeedPresenter.readViewModel(this.presenter).setScreen(CustomFeedStep.Landing)
    }
}
