package items

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toVideoItem
import video.ListEntry

/** An item of a section page as a tap opens it; [toSectionItem] picks its kind by the item's type. */
open class LayoutSectionItem(item: FeedItem) : ListEntry<FeedItem>(item.id.orEmpty(), item, item.strippedTitle, item.description, item.authorDisplayName,
    item.sectionLinks?.firstOrNull(), item.imageURL, ListEntry.Price(item.price), item.isSponsored, item.quality)

/** An article (a "post" of a feed): its page opens in the detail screen. */
class ArticleSectionItem(item: FeedItem) : LayoutSectionItem(item) {
    fun getArticle(): FeedItem = sourceItem
}

/** An image, opened in the detail screen, its tap recorded. */
class TrackableSectionItem(item: FeedItem) : LayoutSectionItem(item)

/** A status post of a person, opened in the detail screen; the page it links to is tracked. */
class PostSectionItem(item: FeedItem) : LayoutSectionItem(item) {
    fun getLink(): FeedItem? = sourceItem.primaryItem
}

class AlbumSectionItem(item: FeedItem) : LayoutSectionItem(item)

/** A carousel of the content-feed SDK, which opens its items itself. */
class CarouselSectionItem(item: FeedItem) : LayoutSectionItem(item)

/** An item with nothing to open. */
class IgnorableSectionItem(item: FeedItem) : LayoutSectionItem(item)

/** An item the ad server placed: the click goes to its ad, then to its deep link or to the item it shows. */
class AdSectionItem(item: FeedItem) : LayoutSectionItem(item) {
    fun getAd(): Ad? = sourceItem.flintAd

    fun getAdKey(): String? = sourceItem.clickValue

    fun getImpressionUrls(): List<String>? = sourceItem.clickTrackingUrls

    fun getDeeplinkUrl(): String? = sourceItem.sourceURL

    fun getContentItem(): ListEntry<FeedItem> = sourceItem.toSectionItem(false)
}

/** The section item for [this] by its type; [asAd] wraps an item that carries an ad in its ad. */
fun FeedItem.toSectionItem(asAd: Boolean = true): ListEntry<FeedItem> = when {
    asAd && flintAd != null -> AdSectionItem(this)
    isVideo -> toVideoItem(false) ?: ArticleSectionItem(this)
    isImage -> TrackableSectionItem(this)
    isStatus -> PostSectionItem(this)
    type == "album" -> AlbumSectionItem(this)
    type == "spotlight" -> CarouselSectionItem(this)
    sourceURL == null -> IgnorableSectionItem(this)
    else -> ArticleSectionItem(this)
}
