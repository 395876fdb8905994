package com.flipboard.commentary

/**
 * Hides the reset dialog in the commentary view model.
 */
internal class DismissResetDialogAction(private val presenter: CommentaryPresenter) : () -> Unit {
    override fun invoke() {
        // The view model is looked up through the presenter on every invocation.
        CommentaryPresenter.getCommentaryViewModel(this.presenter).setResetDialogVisible(false)
    }
}
