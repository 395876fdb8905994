/*
 * Draws the likes count header of a lazy list from the size of the list in the likes state, and
 * skips its body when the composer allows it.
 */
package com.flipboard.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.flipboard.data.models.Commentary
import commentary.LikesCountDisplay

/**
 * Likes count item lambda.
 */
internal class LikesSheetCountItem(
    private val likes: State<List<Commentary>>
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // Only the composer's skip flag and the masked change flags decide this early return;
        // nothing is drawn or traced when it is taken.
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -336147517,
                changed,
                -1,
                "com.flipboard.commentary.CommentaryPresenter.LikesSheetContent.<anonymous>.<anonymous>.<anonymous> (CommentaryPresenter.kt:622)"
            )
        }
        // The number shown is the size of the list returned for the likes state, so an empty list
        // shows zero.
        LikesCountDisplay(CommentaryPresenter.getLikesListFromState(likes).size, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
