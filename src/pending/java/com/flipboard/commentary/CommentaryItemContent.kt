/*
 * Renders one commentary row of a lazy list. It takes the Commentary at the given index and the
 * presenter's view model options for it, and passes them to CommentaryItem. It also passes
 * callbacks for selection, opening a section link and mention clicks, each built anew on every
 * recomposition.
 */
package com.flipboard.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.j0_2
import com.flipboard.data.models.Commentary
import commentaryui.CommentaryItem

/**
 * Renders a commentary item in a LazyColumn.
 */
class CommentaryItemContent(
    private val items: List<Any?>,
    private val text: String,
    private val flag: Boolean,
    private val presenter: CommentaryPresenter,
    private val onSelect: (CommentaryHeader) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var flags = changed
        // Flags for scope and index are filled in only when the caller supplied none: 4 or 32
        // marks a change, 2 or 16 marks none.
        if ((changed and 0xE) == 0) {
            val scopeChanged = if (composer.changed(scope)) 4 else 2
            flags = scopeChanged or changed
        }
        if ((changed and 0x70) == 0) {
            val indexChanged = if (composer.changed(index)) 32 else 16
            flags = flags or indexChanged
        }

        // With changed = 0 and nothing changed, flags = 18, and 18 and 0x2DB = 18, not 146, so the
        // row recomposes.
        if ((flags and 0x2DB) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(-632812321, flags, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:144)")
        }

        // Every rendered index must hold a Commentary, or this cast throws.
        val commentary = this.items[index] as Commentary
        val viewModel = CommentaryPresenter.getCommentaryViewModel(this.presenter)
        val context = composer.consume(j0_2.g())

        CommentaryItem(
            commentary,
            this.text,
            this.flag,
            viewModel.getCommentaryOptions(context, false, commentary),
            SelectCommentaryCallback(this.onSelect, commentary),
            SectionLinkOpener(commentary, this.presenter),
            MentionHandler(this.presenter, commentary),
            composer,
            4104
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
