/*
 * Renders one mention suggestion in a lazy list. Choosing it goes through a handler that adds the
 * mention and hands the updated text to the commentary view model.
 */
package com.flipboard.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import mentions.Mention
import mentionui.MentionItem

internal class MentionItemContent(
    private val mentions: List<Mention>,
    private val presenter: CommentaryPresenter
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(items: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty: Int
        // The dirty flags start from the caller's flags and gain the composer's own change checks
        // only for arguments the caller left unset.
        if ((changed and 0xE) == 0) {
            dirty = (if (composer.changed(items)) 0x4 else 0x2) or changed
        } else {
            dirty = changed
        }
        if ((changed and 0x70) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        if ((dirty and 0x2DB) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:144)"
            )
        }
        // The mention is taken from the list captured at construction, so the index must lie
        // within that list.
        MentionItem(
            Modifier,
            mentions[index],
            MentionSelectionHandler(presenter),
            0L,
            composer,
            70,
            8
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
