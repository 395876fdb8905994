package flipboard.gui.section

import android.content.Context
import android.os.Bundle
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionActivity
import flipboard.model.Ad
import flipboard.model.ConfigSection
import flipboard.model.FeedSectionLink
import flipboard.model.SectionListItem
import flipboard.service.Section

/** Opens a section in the section screen ([SectionActivity]), from any of the forms a caller holds it in. */
class ItemLinkOpener private constructor(
    private val remoteId: String,
    private val feedType: String?,
    private val title: String?,
    private val service: String?,
    private val imageUrl: String?,
) {
    /** Opens the section; [extras] go with the intent, [options] with the start. */
    @JvmOverloads
    fun open(context: Context, navFrom: String, extras: Bundle? = null, options: Bundle? = null) {
        val intent = SectionActivity.createIntent(context, remoteId, feedType, title, service, imageUrl, navFrom)
        extras?.let(intent::putExtras)
        context.startActivity(intent, options)
    }

    companion object {
        /** A feed of a service's section list. */
        @JvmStatic
        fun from(item: SectionListItem) = ItemLinkOpener(item.remoteid, null, item.title, item.service, item.icon)

        @JvmStatic
        fun fromLink(link: FeedSectionLink) = ItemLinkOpener(link.remoteid.orEmpty(), link.feedType, link.title, link.service, link.imageURL)

        @JvmStatic
        fun forSectionLink(link: FeedSectionLink) = fromLink(link)

        @JvmStatic
        fun create(section: Section) = ItemLinkOpener(section.getRemoteId(), section.feedType, section.title, section.service, section.imageUrl)

        /** A section link of an item; the item's ad and the section it is shown in do not change what opens. */
        @JvmStatic
        fun forLink(link: ValidSectionLink, ad: Ad?, section: Section?) = ItemLinkOpener(link.remoteId, link.type, link.title, null, link.image?.largestUrl)

        /** A card of a spotlight carousel. */
        @JvmStatic
        fun forConfigSection(section: ConfigSection) = ItemLinkOpener(section.remoteid.orEmpty(), null, section.title, null, section.brick.imageURL)

        /** A section known only by its id; its feed names it. */
        @JvmStatic
        fun buildSectionLink(sectionId: String) = ItemLinkOpener(sectionId, null, null, null, null)
    }
}
