package com.flipboard.commentary

import commentaryui.Attribution

/**
 * Handles mention selection by invoking the callback with a CommentaryHeader.
 */
internal class MentionSelectionCallback(
    private val onSelect: ((CommentaryHeader) -> Unit)?,
    private val attribution: Attribution
) : () -> Unit {
    override fun invoke() {
        // With a null callback the click is a no-op; the header is built only when a callback
        // exists.
        this.onSelect?.invoke(CommentaryHeader.FromAttribution(this.attribution))
    }
}
