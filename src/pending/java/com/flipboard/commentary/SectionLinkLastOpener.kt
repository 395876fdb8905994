/*
 * Opens the attribution's section link chosen by FilterConverter.lastLink through the presenter.
 */
package com.flipboard.commentary

import commentaryui.Attribution
import mentions.FilterConverter

/**
 * Opens the last section link.
 */
internal class SectionLinkLastOpener(
    private val attribution: Attribution,
    private val presenter: CommentaryPresenter
) : () -> Unit {
    override fun invoke() {
        val validSectionLinks = this.attribution.getSectionLinks()
        // Nothing opens when the attribution has no section links or lastLink returns null.
        if (validSectionLinks != null) {
            val preferredLink = FilterConverter.lastLink(validSectionLinks)
            if (preferredLink != null) {
                CommentaryPresenter.openSectionLinkStatic(this.presenter, preferredLink)
            }
        }
    }
}
