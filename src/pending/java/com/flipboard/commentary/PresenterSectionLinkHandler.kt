/*
 * Sends a section link tapped in a flip row to the presenter's static section-link opener.
 */
package com.flipboard.commentary

import com.flipboard.data.models.ValidSectionLink

internal class PresenterSectionLinkHandler(
    private val presenter: CommentaryPresenter
) : (ValidSectionLink) -> Unit {
    override fun invoke(link: ValidSectionLink) {
        CommentaryPresenter.openSectionLinkStatic(presenter, link)
    }

}
