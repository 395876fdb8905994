/*
 * Draws the flips count header of a lazy list from the size of the list held in the flips state,
 * and skips its body when the composer allows it.
 */
package com.flipboard.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.flipboard.data.models.Commentary
import commentary.FlipsCountDisplay

/**
 * Flips count item lambda.
 */
internal class FlipsSheetCountItem(
    private val flips: State<List<Commentary>>
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Trace start and trace end are guarded by the same check, so they stay paired.
        if (isTraceInProgress()) {
            traceEventStart(
                -124183527,
                changed,
                -1,
                "com.flipboard.commentary.CommentaryPresenter.FlipsSheetContent.<anonymous>.<anonymous>.<anonymous> (CommentaryPresenter.kt:663)"
            )
        }
        // The count is the size of the list returned for the flips state, so an empty list shows
        // zero.
        FlipsCountDisplay(CommentaryPresenter.getCommentListFromState(flips).size, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
