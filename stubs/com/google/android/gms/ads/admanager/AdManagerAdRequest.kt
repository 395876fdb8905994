// Stand-in for Google Ad Manager's ad request (the Mobile Ads SDK is not in any registry the build
// reaches): the targeting and content URLs the app sets, kept for the request.
package com.google.android.gms.ads.admanager

class AdManagerAdRequest private constructor(
    val customTargeting: Map<String, List<String>>,
    val contentUrl: String?,
    val neighboringContentUrls: List<String>,
) {
    class Builder {
        private val targeting = LinkedHashMap<String, List<String>>()
        private var contentUrl: String? = null
        private var neighboringContentUrls: List<String> = emptyList()

        fun addCustomTargeting(key: String, value: String) = apply { targeting[key] = listOf(value) }

        fun addCustomTargeting(key: String, values: List<String>) = apply { targeting[key] = values }

        fun setContentUrl(url: String) = apply { contentUrl = url }

        fun setNeighboringContentUrls(urls: List<String>) = apply { neighboringContentUrls = urls }

        fun build() = AdManagerAdRequest(targeting, contentUrl, neighboringContentUrls)
    }
}
