package com.flipboard.commentary

/**
 * Clears the flag in the commentary view model.
 */
internal class ClearAction(private val presenter: CommentaryPresenter) : () -> Unit {
    override fun invoke() {
        // Hides the reset-state dialog; the view model's state is left untouched.
        CommentaryPresenter.getCommentaryViewModel(this.presenter).setResetStateDialogVisible(false)
    }
}
