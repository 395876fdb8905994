/*
 * Forwards a mention click on a commentary item to the presenter with the dialog fragment and that
 * commentary's section links.
 */
package com.flipboard.commentary

import com.flipboard.data.models.Commentary
import mentions.ProgressDialogFragment

/**
 * Handles mention clicks from commentary items.
 */
internal class MentionHandler(
    private val presenter: CommentaryPresenter,
    private val commentary: Commentary
) : (ProgressDialogFragment) -> Unit {
    override fun invoke(dialogFragment: ProgressDialogFragment) {
        CommentaryPresenter.openSectionLinkFor(this.presenter, dialogFragment, this.commentary.getSectionLinks())
    }
}
