/*
 * Posts the current comment state for the presenter's activity, with false as the third argument.
 * It hands postComment a ShowCommentListAfterPost, which resets mentions and shows the list.
 */
package com.flipboard.commentary

import androidx.compose.runtime.MutableState
import com.flipboard.commentary.CommentaryPresenter.CommentSheetPane

internal class OnSubmitAction(private val presenter: CommentaryPresenter, private val state: MutableState<CommentSheetPane>) : () -> Unit {
    override fun invoke() {
        presenter.commentaryViewModel.postComment(presenter.getActivity(), presenter.mentionsViewModel.getCommentState().value, false,
            ShowCommentListAfterPost(presenter, state)
        )
    }
}
