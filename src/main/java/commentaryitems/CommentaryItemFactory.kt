package commentaryitems

import android.content.Context
import com.flipboard.data.models.ValidSectionLink
import commentary.ContextItem
import commentary.FlipAttribution
import commentarycore.CommentaryItem
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Makes the commentary sheet's view of a feed item. */
object CommentaryItemFactory {
    /**
     * The item as [section] shows it; null for an item that has no commentary (no social id). For
     * an item flipped into a magazine ([isMagazineComment]) the flip is shown with its caption.
     */
    fun create(context: Context, item: FeedItem, section: Section, isMagazineComment: Boolean, navFrom: String): CommentaryItem? {
        val itemId = item.socialActivityId ?: return null
        val user = FlipboardManager.instance.user
        val content = item.primaryItem
        val isStatus = content.type == "status"
        val links = item.sectionLinks?.mapNotNull { link -> link.remoteid?.let { ValidSectionLink(it, null, link.title, null) } }
        val attribution = if (isMagazineComment && item.refersTo != null) {
            FlipAttribution(item.description, links, item.authorDisplayName, null, section.title, item.dateCreated * 1000, isStatus, false)
        } else {
            null
        }
        return CommentaryItem(
            itemId = itemId,
            sectionId = section.getRemoteId(),
            mentionContext = item.service ?: "flipboard",
            canComment = item.canReply && !user.isAnonymous() && !user.privateProfile,
            ownerId = item.userid.orEmpty(),
            contentItem = ContextItem(content.imageURL, content.strippedTitle, content.description, content.description.takeIf { isStatus }, links, isStatus),
            flipAttribution = attribution,
        )
    }
}
