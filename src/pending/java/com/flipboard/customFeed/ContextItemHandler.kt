/*
 * Callback for a tapped feed source that opens that source's preview through the presenter's view
 * model, using the context captured at construction.
 */
package com.flipboard.customFeed

import android.content.Context

class ContextItemHandler(
    private val presenter: CustomFeedPresenter,
    private val context: Context
) : ((FeedSource) -> Unit) {
    override fun invoke(feedSource: FeedSource) {
        onItemClicked(feedSource)
    }

    private fun onItemClicked(feedSource: FeedSource) {
        presenter.viewModel.openSourcePreview(context, feedSource)
    }
}
