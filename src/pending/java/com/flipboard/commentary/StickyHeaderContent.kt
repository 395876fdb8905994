/*
 * Renders the header title for a sticky header slot of a lazy list.
 */
package com.flipboard.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import commentaryui.HeaderState
import commentaryui.HeaderTitle

/**
 * Renders the sticky header content.
 */
internal class StickyHeaderContent(private val header: HeaderState) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Skips when bit 4 is set, bits 0 and 6 are clear, and skipping is allowed: changed = 16
        // skips, while changed = 80 gives 80 and recomposes.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        // The trace start and end share one guard, so they run together only while tracing.
        if (isTraceInProgress()) {
            traceEventStart(337502037, changed, -1, "com.flipboard.commentary.CommentaryPresenter.headerSheetContent.<anonymous> (CommentaryPresenter.kt:413)")
        }

        HeaderTitle(this.header.getHeader(), composer, 8)

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
