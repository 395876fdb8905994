package mention

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.data.models.findAuthorLink
import mentions.Mention

/** The mention of the author of a comment or of a flip, to start a reply with. */
object AuthorMentionConverter {
    fun fromCommentary(commentary: Commentary): Mention? =
        commentary.sectionLinks?.findAuthorLink()?.let { Mention(it.remoteId, commentary.authorDisplayName ?: it.title.orEmpty(), commentary.authorUsername) }

    fun fromSectionLink(link: ValidSectionLink): Mention = Mention(link.remoteId, link.title.orEmpty())
}
