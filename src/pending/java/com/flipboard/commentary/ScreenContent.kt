/*
 * Chooses what the comment sheet shows for the current pane and wires the pane switches through
 * the shared screenState. The comment list pane goes to presenter.commentSheet, whose callback
 * sets a reply target and opens the new comment pane. The new comment pane goes to
 * presenter.newCommentSheet with the text, comment state, mention results, reply target and likes
 * view model, plus callbacks that edit the text, close the pane or post and return to the list.
 */
package com.flipboard.commentary

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.flipboard.commentary.CommentaryPresenter.CommentSheetPane
import flows.rememberFlow
import model.CommentData

internal class ScreenContent(
    private val presenter: CommentaryPresenter,
    private val screenState: MutableState<CommentSheetPane>
) : (CommentSheetPane, Composer, Int) -> Unit {
    override fun invoke(
        screen: CommentSheetPane,
        composerScope: Composer,
        i: Int
    ) {
        // Worked example: with i of 16 and an unchanged screen, changedParam is 18, and 18 and 91
        // gives 18, so the body is skipped while the composer is skipping; if screen changed,
        // changedParam is 20 and the masked value is 16, so the pane is recomposed.
        val changedParam = if ((i and 14) == 0) i or (if (composerScope.changed(screen)) 4 else 2) else i
        if ((changedParam and 91) == 18 && composerScope.skipping) {
            composerScope.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1124717896, i, -1, "com.flipboard.commentary.CommentaryPresenter.ContentView.<anonymous>.<anonymous> (CommentaryPresenter.kt:136)")
        }
        when (screen) {
            CommentSheetPane.CommentList -> {
                composerScope.startReplaceableGroup(608504100)

                // The masked flag argument evaluates to 64, because only that bit of the first
                // constant falls inside 65520.
                presenter.commentSheet(OnCommentSubmitted(presenter, screenState), composerScope, 100663360 and 65520)

                composerScope.endReplaceableGroup()
            }
            CommentSheetPane.NewComment -> {
                composerScope.startReplaceableGroup(608504528)
                // Mention results are collected into state that starts as an empty list, so the
                // sheet can render before the flow emits.
                val mentionFinders = collectAsState(rememberFlow(presenter.mentionsViewModel.getMentionResults(), null, composerScope, 8, 2), emptyList(), null, composerScope, 56, 2)
                presenter.newCommentSheet(
                    presenter.mentionsViewModel.getTextFieldValue().value,
                    presenter.mentionsViewModel.getCommentState().value,
                    commentsOf(mentionFinders),
                    presenter.commentaryViewModel.getReplyTarget(),
                    presenter.commentaryViewModel.getLikesViewModel(),
                    OnTextFieldValueChanged(presenter),
                    ShowCommentListAction(presenter, screenState),
                    OnSubmitAction(presenter, screenState),
                    composerScope, 134251072,
                )

                composerScope.endReplaceableGroup()
            }
            else -> {
                // Any other pane value renders nothing but still opens and closes its own group,
                // so each branch keeps a distinct group key.
                composerScope.startReplaceableGroup(608506492)
                composerScope.endReplaceableGroup()
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    // Reads the current mention results from the collected state
    private fun commentsOf(mentionFinders: State<List<CommentData>>) = mentionFinders.value
}
