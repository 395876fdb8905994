package flipboard.model

/**
 * An ad placed in a feed by the ad server ("flint"): its type ("native", "standard" for an MRAID
 * HTML ad, "vast" for a video ad, "no-ad"), the item it shows, its impression value and tracking
 * URLs, and where and how soon it may be placed.
 */
class Ad {
    var ad_type: String? = null
    var sub_type: String? = null
    var item: FeedItem? = null
    /** The query this ad answered, named when the ad is reported. */
    var queryId: Long? = null
    var impressionValue: String? = null
    var impression_tracking_urls: List<String>? = null
    var vendor_verification_scripts: List<VendorVerification>? = null
    var min_items_before_shown = 0
    var min_pages_before_shown = 0
    /** The item index the ad is placed at. */
    var position = 0
    /** The floor price of a header-bidding win, sent on to Ad Manager. */
    var flcpm: String? = null
    var flint_bidder: String? = null
    var flint_ad_id: String? = null
    /** The referring ad of an item the detail screen opens by id ("extra_referring_ad_id"). */
    var ad_id = 0
    var orderId: String? = null
    var opensdk_preembedded = false
    var mediationAdapterClassName: String? = null

    /** Set once the impression (or the reason it never happened) has been reported. */
    @Transient
    var impressionLogged = false

    /** Why the impression is reported other than as shown (brand safety replaced it). */
    @Transient
    var impressionReason: String? = null

    @Transient
    private var loadingTime = 0L

    fun setLoadingTime(millis: Long) {
        loadingTime = millis
    }

    val isVast: Boolean
        get() = ad_type == "vast"

    val isNoAd: Boolean
        get() = ad_type == "no-ad"

    /** An Ad Manager native ad that shows a video floating over the feed. */
    val isDfpPersistentVideo: Boolean
        get() = sub_type == "dfp_persistent_video"

    /** An ad with an item to show. */
    val isValid: Boolean
        get() = item != null && !isNoAd

    /** A click opens the ad's deep link rather than its item. */
    var deeplink_clicks = false
}
