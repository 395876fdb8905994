/*
 * Suspend callback that resets the view model's added sources; the coroutine scope it receives is
 * not used.
 */
package com.flipboard.customFeed

import kotlinx.coroutines.CoroutineScope

class FeedRefreshCoroutine(
    private val presenter: CustomFeedPresenter
) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(p1: CoroutineScope) {
        presenter.viewModel.resetAddSources()
    }
}
