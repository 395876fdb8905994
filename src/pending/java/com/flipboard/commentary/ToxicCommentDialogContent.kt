/*
 * Renders the toxic comment confirmation message as HTML text. The message is formatted with the
 * text supplied by the view model.
 */
package com.flipboard.commentary

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import textview.HtmlText

/**
 * Renders the toxic comment dialog content.
 */
internal class ToxicCommentDialogContent(private val presenter: CommentaryPresenter) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Skips when bit 1 is set, bits 0 and 3 are clear, and skipping is allowed: changed = 2
        // skips, while changed = 3 recomposes.
        if ((changed and 0xB) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(-969615329, changed, -1, "com.flipboard.commentary.CommentaryPresenter.DisplayToxicCommentDialogIfPresent.<anonymous>.<anonymous> (CommentaryPresenter.kt:740)")
        }

        // getToxicCommentText returns a function that is invoked on every recomposition, so the
        // message reflects its current result.
        HtmlText(
            stringResource(
                flipboard.core.R.string.toxic_comment_confirmation_message,
                arrayOf(CommentaryPresenter.getCommentaryViewModel(this.presenter).getToxicCommentText().invoke()),
                composer,
                0b1000000
            ),
            0,
            0L,
            composer,
            0,
            6
        )

        // Ends the trace opened above under the same guard.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
