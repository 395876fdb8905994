/*
 * Forwards a section mention click to the presenter with the dialog fragment and the attribution's
 * section links.
 */
package com.flipboard.commentary

import commentaryui.Attribution
import mentions.ProgressDialogFragment

/**
 * Handles section mention clicks.
 */
internal class SectionMentionHandler(
    private val presenter: CommentaryPresenter,
    private val attribution: Attribution
) : (ProgressDialogFragment) -> Unit {
    override fun invoke(dialogFragment: ProgressDialogFragment) {
        CommentaryPresenter.openSectionLinkFor(this.presenter, dialogFragment, this.attribution.getSectionLinks())
    }
}
