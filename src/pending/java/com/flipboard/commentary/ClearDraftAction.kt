package com.flipboard.commentary

/**
 * Clears any in-progress comment draft and comment editing state.
 */
internal class ClearDraftAction(
    private val presenter: CommentaryPresenter
) : () -> Unit {
    /**
     * Clears the draft first, then the editing state, and both always run.
     */
    override fun invoke() {
        presenter.commentaryViewModel.clearCommentDraft()
        presenter.commentaryViewModel.clearEditingState()
    }
}
