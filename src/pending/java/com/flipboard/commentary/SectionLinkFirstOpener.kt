/*
 * Opens the attribution's section link chosen by FilterConverter.firstLink through the presenter.
 */
package com.flipboard.commentary

import commentaryui.Attribution
import mentions.FilterConverter

/**
 * Opens the first section link.
 */
internal class SectionLinkFirstOpener(
    private val attribution: Attribution,
    private val presenter: CommentaryPresenter
) : () -> Unit {
    override fun invoke() {
        val validSectionLinks = this.attribution.getSectionLinks()
        // Nothing opens when the attribution has no section links or firstLink returns null.
        if (validSectionLinks != null) {
            val preferredLink = FilterConverter.firstLink(validSectionLinks)
            if (preferredLink != null) {
                CommentaryPresenter.openSectionLinkStatic(this.presenter, preferredLink)
            }
        }
    }
}
