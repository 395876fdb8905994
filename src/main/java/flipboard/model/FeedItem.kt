package flipboard.model

import android.net.Uri
import androidx.core.text.HtmlCompat
import com.google.gson.annotations.SerializedName
import com.flipboard.networking.flap.response.Image
import com.google.android.gms.ads.nativead.NativeAd
import flipboard.service.AdLogger
import video.ListEntry
import video.PaidVideoItem
import video.ValidVideoItem

/** An item of a feed as the flap server sends it: an article, a post, a status, a section... */
class FeedItem : ItemFromServer {
    constructor()

    /** An item made on the device, of [type]. */
    constructor(type: String?) {
        this.type = type
    }

    /** An item of type "section" for the linked section. */
    constructor(link: FeedSectionLink) {
        type = "section"
        section = link
        title = link.title
        sourceURL = link.sourceURL
    }

    var id: String? = null
    var type: String? = null
    var service: String? = null
    var sourceURL: String? = null
    override var socialActivityId: String? = null
    var sectionIdToReportWhenFlagged: String? = null
    var isLiked: Boolean = false
    var feedType: String? = null
    var plainText: String? = null
    var urls: List<String>? = null
    var authorImage: String? = null
    /** The author's profile section. */
    var authorSectionLink: FeedSectionLink? = null
    /** The section that shows the item in detail, when it has one. */
    var detailSectionLink: FeedSectionLink? = null
    /** The items that shared this one (a status's children point back at the status). */
    var referredByItems: List<FeedItem>? = null
    /** An item that stands for its section's cover: flagging it flags the section. */
    var isSectionCover: Boolean = false
    var isShared: Boolean = false
    /** Whether the user may comment on the item. */
    var canReply: Boolean = true
    /** The section an item of type "section" stands for. */
    var section: FeedSectionLink? = null
    var crossPosts: List<FeedItem>? = null
    var adMetricValues: AdMetricValues? = null
    /** The ad server's ad this item shows (set when the ad is placed, so not sent back). */
    @Transient
    var flintAd: Ad? = null
    /** The item this one stands for, when it is a reference to another. */
    var refersTo: FeedItem? = null
    var title: String? = null
    var description: String? = null
    var authorDisplayName: String? = null
    var authorUsername: String? = null
    var authorID: String? = null
    /** The user who posted or flipped the item. */
    var userid: String? = null
    /** The item's own section id. */
    var remoteid: String? = null
    /** The topics the item is about. */
    var relatedTopics: List<FeedSectionLink> = emptyList()
    /** The sections the item links to; the first is its publisher's. */
    var sectionLinks: List<FeedSectionLink>? = null
    var imageURL: String? = null
    /** Seconds since 1970. */
    var dateCreated: Long = 0
    /** The items of a group (an item of type "group"). */
    var items: List<FeedItem>? = null
    /** A video's stream, its MIME type and its length in seconds. */
    var videoUrl: String? = null
    var mimeType: String? = null
    var duration: Int? = null
    /** Whether a preroll ad may play before the video. */
    var adPreRollOk: Boolean = false
    /** A price as stated ("$1.99") for an item sold on its own. */
    var price: String? = null
    var isSponsored: Boolean = false
    /** "high" for a publisher of high quality. */
    var quality: String? = null
    /** The topic the item is filed under, offered when it is flipped or shared. */
    var topicName: String? = null
    var canShareLink: Boolean = true
    /** Whether opening the item marks it read, and whether it is. */
    var canRead: Boolean = false
    var isRead: Boolean = false
    /** Whether the user may ask to see less like it, and like it. */
    var canMute: Boolean = false
    var isLikeable: Boolean = true

    /** Told when the item's commentary changes (see [setNewCommentary]). */
    fun interface CommentaryChangedObserver {
        fun onCommentaryChanged(item: FeedItem)
    }

    @Transient
    private var commentaryObservers: List<CommentaryChangedObserver> = emptyList()

    fun addObserver(observer: CommentaryChangedObserver) {
        commentaryObservers = commentaryObservers + observer
    }

    fun removeObserver(observer: CommentaryChangedObserver) {
        commentaryObservers = commentaryObservers - observer
    }

    /** Of an ad's item: the values to post to the ad server on a click and on an impression. */
    var clickValue: String? = null
    var impressionValue: String? = null
    var clickTrackingUrls: List<String>? = null
    var caption: String? = null
    var callToActionText: String? = null
    var advertiserName: String? = null
    /** An MRAID ad's HTML, and the size it is made for (in dp). */
    var script: String? = null
    var size: Size? = null
    /** A video ad. */
    @SerializedName("VAST")
    var vast: Vast? = null

    /** The Ad Manager ad an ad item stands for, once loaded. */
    @Transient
    var dfpUnifiedNativeAd: NativeAd? = null

    /** The placed ad this item shows. */
    @Transient
    var adHolder: AdLogger.AdHolder? = null

    class Size {
        var width = 0
        var height = 0
    }

    /** The latest commentary (likes, comments, shares) fetched for this item. */
    @Transient
    var commentary: CommentaryResult.Item<FeedItem>? = null
        private set

    val isSection: Boolean
        get() = type == "section"

    val isStatus: Boolean
        get() = type == "status"

    /** The host of the item's page ("example.com"). */
    val sourceDomain: String?
        get() = sourceURL?.let { Uri.parse(it).host?.removePrefix("www.") }

    val isVideo: Boolean
        get() = type == "video"

    /** An ad of HTML with the MRAID interface, shown in a web view. */
    val isMraidAd: Boolean
        get() = type == "mraid"

    val isAdWithWebView: Boolean
        get() = isMraidAd

    /** An image shown on its own (the detail screen shows it full screen rather than a web page). */
    val isImage: Boolean
        get() = type == "image"

    /** The page the item opens as on the web. */
    val webUrl: String?
        get() = sourceURL

    /** The address of the item's image at its largest. */
    val largestUrl: String?
        get() = imageURL

    /** Whether the item's page may be shared or flipped as a link. */
    fun canShareUrl(): Boolean = canShareLink && sourceURL != null

    val idString: String?
        get() = id

    /** The item this one stands for: the one it refers to, or itself. */
    val primaryItem: FeedItem
        get() = refersTo ?: this

    /** The title as plain text, without its markup. */
    val strippedTitle: String?
        get() = title?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim() }

    /** An item of a connected service (a post of a social network), which is commented on there. */
    fun hasSocialContext(): Boolean = service != null && service != "flipboard"

    fun isGoogleReaderItem(): Boolean = service == "googlereader"
    /** The description as plain text, without its markup. */
    val strippedExcerptText: String?
        get() = description?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim() }

    /** The service the item's likes and comments go to. */
    fun socialServiceName(): String? = service

    /** A like of the item can be taken back on [service]. */
    fun canUnlike(service: ConfigService): Boolean = service.canUnlike

    /** Takes fresh commentary; [fromServer] tells that it came from the server rather than this device. */
    fun setNewCommentary(commentary: CommentaryResult.Item<FeedItem>, fromServer: Boolean) {
        this.commentary = commentary
        commentaryObservers.forEach { it.onCommentaryChanged(this) }
    }

    /** The id of the section the item came in. */
    var sectionID: String? = null

    /** Why the item is shown, such as the sponsor of a promoted item. */
    var reason: Reason? = null

    class Reason {
        var text: String? = null
    }

    /** The item's main image, with its size, and the language its text is in. */
    var image: Image? = null
    var language: String? = null

    /** A status's text. */
    var text: String? = null

    /** The image the item is shown with: its own, or that of the item it stands for. */
    val availableImage: Image?
        get() = image ?: refersTo?.image

    /** Who the main image is by. */
    val imageAttribution: String?
        get() = availableImage?.attribution

    /** The images of an album item's parts, up to [max]. */
    fun getCroppableImages(max: Int): List<Image> = items.orEmpty().mapNotNull { it.availableImage }.take(max)

    /** The cards of a spotlight carousel (an item of type "spotlight"). */
    var sections: List<ConfigSection>? = null
}

/**
 * The video entry of a video item: a [PaidVideoItem] when it has a price, a [ValidVideoItem] when it
 * has a video URL; null for any other item, and with [requireImage] for one without an image.
 */
fun FeedItem.toVideoItem(requireImage: Boolean): ListEntry<FeedItem>? {
    val id = id
    if (!isVideo || id == null || (requireImage && imageURL == null)) return null
    val publisher = sectionLinks?.firstOrNull()
    val price = ListEntry.Price(price)
    val url = videoUrl
    return when {
        price.itemPrice != null -> PaidVideoItem(id, this, strippedTitle, description, authorDisplayName, publisher, imageURL, price, isSponsored, quality)
        url != null -> ValidVideoItem(id, this, strippedTitle, description, authorDisplayName, publisher, imageURL, price, isSponsored, quality,
            url, mimeType, sourceURL?.let { Uri.parse(it).host?.removePrefix("www.") }, duration, dateCreated.takeIf { it > 0 }?.times(1000))
        else -> null
    }
}
