package ads.reporting

import flipboard.model.FeedItem

/** What an ad request tells about the content the ad is shown next to, for brand safety. */
class BrandSafetyTargetingKeys(
    val brandSafetyTags: List<String> = emptyList(),
    val keywords: List<String> = emptyList(),
    val adjacentTopics: List<String> = emptyList(),
    val contentUrls: List<String> = emptyList(),
    val turl: String? = null,
    val isFirstAdjacentItemClean: Boolean? = null,
) {
    override fun toString() = "tags=$brandSafetyTags keywords=$keywords topics=$adjacentTopics urls=$contentUrls turl=$turl"

    companion object {
        /** The keys of an ad shown with [item] (the detail screen's banner): its URL and topics. */
        fun from(item: FeedItem, fromBriefing: Boolean): BrandSafetyTargetingKeys = BrandSafetyTargetingKeys(
            adjacentTopics = item.sectionLinks.orEmpty().mapNotNull { it.remoteid },
            contentUrls = listOfNotNull(item.sourceURL),
            turl = item.sourceURL,
        )
    }
}
