package com.flipboard.commentary

/**
 * Resets the state of the commentary view model.
 */
internal class ResetStateAction(private val presenter: CommentaryPresenter) : () -> Unit {
    override fun invoke() {
        // Calls resetState(), unlike ViewModelResetAction, which calls reset().
        CommentaryPresenter.getCommentaryViewModel(this.presenter).resetState()
    }
}
