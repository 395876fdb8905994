package com.flipboard.commentary

import ui.CommentItem

/**
 * Adapts sheet action to callback with extracted attribution
 */
internal class SheetActionCallback(
    private val callback: (CommentaryHeader?) -> Unit,
    private val comment: CommentItem
) : () -> Unit {
    override fun invoke() {
        // A comment without attribution passes null, so the callback must accept a missing header.
        callback(comment.getAttribution()?.let { CommentaryHeader.FromAttribution(it) })
    }
}
