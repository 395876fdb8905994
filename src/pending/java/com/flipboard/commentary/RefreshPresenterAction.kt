/*
 * Callback that asks the presenter's commentary view model to refresh.
 */
package com.flipboard.commentary

/**
 * Refreshes the commentary view model.
 */
internal class RefreshPresenterAction(private val presenter: CommentaryPresenter) : () -> Unit {
    override fun invoke() {
        CommentaryPresenter.getCommentaryViewModel(this.presenter).refresh()
    }
}
