/*
 * Sealed header model with a display name, optional author mention and text, built either from a
 * possibly null Commentary or from a FlipAttribution's author fields.
 */
package com.flipboard.commentary

import com.flipboard.data.models.Commentary
import commentary.FlipAttribution
import com.flipboard.data.models.findAuthorLink
import mention.AuthorMentionConverter
import mentions.Mention

sealed class CommentaryHeader(val name: String?, val authorMention: Mention?, val text: String?) {

    /**
     * A null commentary leaves both the mention and the text null while the name is kept.
     */
    class FromCommentary(val commentary: Commentary?, name: String?) : CommentaryHeader(name,
        if (commentary == null) null else AuthorMentionConverter.fromCommentary(commentary), commentary?.text)

    class FromAttribution(private val attribution: FlipAttribution) : CommentaryHeader(
        attribution.authorDisplayName,
        attribution.sectionLinks?.findAuthorLink()?.let { AuthorMentionConverter.fromSectionLink(it) },
        attribution.captionText)

}
