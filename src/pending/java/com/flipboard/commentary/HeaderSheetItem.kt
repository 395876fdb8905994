/*
 * Draws the header row of a lazy list: the flip attribution with its caption, built from the
 * attribution, the commentary item and the author flag. The follow, mention and section-link
 * actions are wrapped in small handler objects that forward to the presenter or to the selection
 * callback. The body is skipped when the composer allows it.
 */
package com.flipboard.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.LocalContext
import commentary.CommentaryItem
import commentary.FlipAttribution
import commentary.FlipAttributionWithCaption

/**
 * Header section item lambda.
 * 
 * Renders the FlipAttributionWithCaption with its click and mention callbacks.
 */
internal class HeaderSheetItem(
    private val attribution: FlipAttribution,
    private val item: CommentaryItem,
    private val showAuthor: Boolean,
    private val presenter: CommentaryPresenter,
    private val onSelect: (CommentaryHeader) -> Unit
) : (LazyItemScope, Composer, Int) -> Unit {
    /**
     * The opt-in is needed because the body calls composer.consume, which is marked as internal
     * Compose API.
     */
    @OptIn(InternalComposeApi::class)
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1751550019,
                changed,
                -1,
                "com.flipboard.commentary.CommentaryPresenter.headerSheetContent.<anonymous>.<anonymous> (CommentaryPresenter.kt:419)"
            )
        }

        // The lambda's own parameter is also named item, so this.item is needed to reach the
        // stored commentary item. The follow handler receives the Context read from the
        // composition.
        FlipAttributionWithCaption(
            attribution,
            this.item.itemUri,
            showAuthor,
            this.item.contentItem,
            presenter.commentaryViewModel.createFollowClickHandler(composer.consume(LocalContext), true, null),
            MentionSelectionCallback(onSelect, attribution),
            SectionLinkFirstOpener(attribution, presenter),
            SectionLinkLastOpener(attribution, presenter),
            SectionMentionHandler(presenter, attribution),
            composer,
            32776
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
