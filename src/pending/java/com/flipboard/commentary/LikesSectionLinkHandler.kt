/*
 * Forwards a tapped section link to the presenter's static opener, passing the presenter along
 * with it.
 */
package com.flipboard.commentary

import com.flipboard.data.models.ValidSectionLink

internal class LikesSectionLinkHandler(
    private val presenter: CommentaryPresenter
) : (ValidSectionLink) -> Unit {
    override fun invoke(link: ValidSectionLink) {
        CommentaryPresenter.openSectionLinkStatic(presenter, link)
    }

}
