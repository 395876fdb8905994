/*
 * Renders the header details for a sheet, wiring mention clicks to MentionClickHandler with the
 * presenter and header.
 */
package com.flipboard.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import commentaryui.HeaderDetails
import commentaryui.HeaderState

/**
 * Renders the header sheet item content.
 */
internal class HeaderSheetItemContent(
    private val header: HeaderState,
    private val flag: Boolean,
    private val presenter: CommentaryPresenter
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Skips only when bit 4 is set, bits 0 and 6 are clear, and the composer allows skipping:
        // changed = 16 skips, while changed = 17 gives 17 and recomposes.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        // The trace start and end are both guarded by the same check, and the early return comes
        // before either, so they stay paired.
        if (isTraceInProgress()) {
            traceEventStart(-1752953119, changed, -1, "com.flipboard.commentary.CommentaryPresenter.headerSheetContent.<anonymous> (CommentaryPresenter.kt:403)")
        }

        HeaderDetails(
            this.header.getHeader(),
            this.flag,
            MentionClickHandler(this.presenter, this.header),
            composer,
            8
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
