/*
 * Forwards a mention click to the presenter with the dialog fragment and the header's section
 * links.
 */
package com.flipboard.commentary

import commentaryui.HeaderState
import mentions.ProgressDialogFragment

/**
 * Handles mention clicks from the header.
 */
internal class MentionClickHandler(
    private val presenter: CommentaryPresenter,
    private val header: HeaderState
) : (ProgressDialogFragment) -> Unit {
    override fun invoke(dialogFragment: ProgressDialogFragment) {
        // The links are read from the header each time a click arrives.
        CommentaryPresenter.openSectionLinkFor(this.presenter, dialogFragment, this.header.getHeader().getSectionLinks())
    }
}
