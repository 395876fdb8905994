package com.flipboard.commentary

/**
 * Hides the refresh dialog in the commentary view model.
 */
internal class DismissRefreshDialogAction(private val presenter: CommentaryPresenter) : () -> Unit {
    override fun invoke() {
        // Only changes dialog visibility; no refresh is triggered here.
        CommentaryPresenter.getCommentaryViewModel(this.presenter).setRefreshDialogVisible(false)
    }
}
