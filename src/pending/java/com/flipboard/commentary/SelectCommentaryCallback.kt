package com.flipboard.commentary

import com.flipboard.data.models.Commentary

/**
 * Handles commentary selection by invoking the callback with a CommentaryHeader.
 */
internal class SelectCommentaryCallback(
    private val onSelect: (CommentaryHeader) -> Unit,
    private val commentary: Commentary
) : () -> Unit {
    override fun invoke() {
        // A new header is built on every click from the commentary and its details.
        this.onSelect(CommentaryHeader.FromCommentary(this.commentary, this.commentary.getDetails()))
    }
}
