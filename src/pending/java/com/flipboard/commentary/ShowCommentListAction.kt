/*
 * Closes the new comment pane by switching back to the list, resetting mention state, then calling
 * onNewCommentClosed.
 */
package com.flipboard.commentary

import androidx.compose.runtime.MutableState
import com.flipboard.commentary.CommentaryPresenter.CommentSheetPane

internal class ShowCommentListAction(private val presenter: CommentaryPresenter, private val state: MutableState<CommentSheetPane>) : () -> Unit {
    override fun invoke() {
        state.value = CommentSheetPane.CommentList
        presenter.mentionsViewModel.reset()
        presenter.onNewCommentClosed()
    }
}
