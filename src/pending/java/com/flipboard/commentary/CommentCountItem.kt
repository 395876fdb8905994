/*
 * Renders a stored comment count as a lazy list item through CommentCountText, skipping the body
 * when the composer allows it.
 */
package com.flipboard.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ui.CommentCountText

/**
 * Adapts comment count parameter to LazyItemScope Composable
 */
internal class CommentCountItem(private val count: Int) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // Worked example: with p3 equal to 16, p3 and 81 gives 16, so the body is skipped if the
        // composer is skipping; with p3 equal to 0 it gives 0 and the count is drawn.
        if ((p3 and 81) == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                92937552,
                p3,
                -1,
                "com.flipboard.commentary.CommentaryPresenter.commentCountItem.<anonymous> (CommentaryPresenter.kt:505)"
            )
        }

        CommentCountText(count, p2, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
