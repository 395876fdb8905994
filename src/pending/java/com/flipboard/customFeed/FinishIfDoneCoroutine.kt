/*
 * Suspend callback that reads the landing page state once and finishes the activity only if the
 * feed is marked finished; otherwise it does nothing.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class FinishIfDoneCoroutine(
    private val presenter: CustomFeedPresenter,
    private val state: State<LandingPageUiState>
) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(p1: CoroutineScope) {
        if (state.value.isFeedFinished) {
            presenter.activity.finish()
        }
    }

}
