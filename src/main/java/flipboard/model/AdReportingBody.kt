package flipboard.model

/** What a report of an ad says about it: the post's text and image, and the ad's ids. */
data class AdReportingBody(
    val title: String?,
    val excerpt: String?,
    val advertiser: String?,
    val mediationAdapterClassName: String?,
    val adImageUrl: String?,
    val adIndex: String?,
    val impressionIndex: String?,
    val flAdId: String?,
    val flOrderId: String?,
    val gamAdUnit: String?,
) {
    /** The body as the report request sends it. */
    val wrapper: AdReportingBodyFlapWrapper
        get() = AdReportingBodyFlapWrapper(this)
}
