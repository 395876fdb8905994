/*
 * Clears the shared flag and then finishes the presenter's activity, in that order, each time it
 * is invoked.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.MutableState

class DismissAndFinishAction(
    private val presenter: CustomFeedPresenter,
    private val flag: MutableState<Boolean>
) : (() -> Unit) {
    override fun invoke() {
        flag.value = false
        presenter.activity.finish()
    }
}
