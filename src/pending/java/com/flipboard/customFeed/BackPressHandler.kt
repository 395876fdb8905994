package com.flipboard.customFeed

import androidx.compose.runtime.MutableState

class BackPressHandler(
    private val presenter: CustomFeedPresenter,
    private val flag: MutableState<Boolean>
) : (() -> Unit) {
    override fun invoke() {
        // Nothing to lose: close right away, otherwise ask before leaving
        if (presenter.viewModel.hasFeedSection() && !presenter.viewModel.canSaveFeed()) {
            presenter.activity.finish()
        } else {
            // Raising the flag asks for confirmation, and DismissFlagAction or
            // DismissAndFinishAction lowers it again.
            flag.value = true
        }
    }
}
