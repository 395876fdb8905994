/*
 * Moves the sheet to the new-comment pane; a non-null header is first passed to selectReplyTarget,
 * while null skips that call.
 */
package com.flipboard.commentary

import androidx.compose.runtime.MutableState
import com.flipboard.commentary.CommentaryPresenter.CommentSheetPane

internal class OnCommentSubmitted(
    private val presenter: CommentaryPresenter,
    private val state: MutableState<CommentSheetPane>
) : (CommentaryHeader?) -> Unit {
    override fun invoke(d: CommentaryHeader?) {
        d?.let { presenter.selectReplyTarget(it) }
        state.value = CommentSheetPane.NewComment
    }
}
