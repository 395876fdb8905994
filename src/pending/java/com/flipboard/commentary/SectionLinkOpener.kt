/*
 * Opens the commentary item's section link chosen by FilterConverter.firstLink through the
 * presenter.
 */
package com.flipboard.commentary

import com.flipboard.data.models.Commentary
import mentions.FilterConverter

/**
 * Opens section links from a commentary item.
 */
internal class SectionLinkOpener(
    private val commentary: Commentary,
    private val presenter: CommentaryPresenter
) : () -> Unit {
    override fun invoke() {
        val validSectionLinks = this.commentary.getSectionLinks()
        // Nothing opens when the commentary has no section links or firstLink returns null.
        if (validSectionLinks != null) {
            val preferredLink = FilterConverter.firstLink(validSectionLinks)
            if (preferredLink != null) {
                CommentaryPresenter.openSectionLinkStatic(this.presenter, preferredLink)
            }
        }
    }
}
