/*
 * Resets mention state and shows the comment list, without the onNewCommentClosed call that
 * ShowCommentListAction makes.
 */
package com.flipboard.commentary

import androidx.compose.runtime.MutableState
import com.flipboard.commentary.CommentaryPresenter.CommentSheetPane

internal class ShowCommentListAfterPost(private val presenter: CommentaryPresenter, private val state: MutableState<CommentSheetPane>) : () -> Unit {
    override fun invoke() {
        presenter.mentionsViewModel.reset()
        state.value = CommentSheetPane.CommentList
    }
}
