/*
 * When invoked, switches the presenter's view model to the AddSources screen step.
 */
package com.flipboard.customFeed

internal class AddSourcesAction(
    private val presenter: CustomFeedPresenter
) : () -> Unit {
    override fun invoke() {
        CustomFeedPresenter.readViewModel(this.presenter).setScreen(CustomFeedStep.AddSources)
    }
}
