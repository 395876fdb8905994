/*
 * Callback that calls reset on the commentary view model, which is distinct from resetState used
 * by ResetStateAction.
 */
package com.flipboard.commentary

/**
 * Resets the commentary view model.
 */
internal class ViewModelResetAction(private val presenter: CommentaryPresenter) : () -> Unit {
    override fun invoke() {
        CommentaryPresenter.getCommentaryViewModel(this.presenter).reset()
    }
}
