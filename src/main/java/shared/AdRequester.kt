package shared

import ads.reporting.AdReporter.toQueryString
import ads.reporting.BrandSafetyTargetingKeys
import adquery.AdQueryConfig
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import ads.reporting.AdReporter
import flipboard.model.Ad
import flipboard.service.AdLogger
import flipboard.service.AdUnitOverrides
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

/** Turns the ad server's answer into ads to place, asking Ad Manager where the answer says to. */
object AdRequester {
    /**
     * The ad of [ads] to place at [nextPartitionIndex], with the next one as its backup. A "no-ad"
     * answer is reported as seen and places nothing; an Ad Manager redirect asks Ad Manager
     * (through the section's ad unit) and, when it has no ad, falls back to the other ads.
     */
    @JvmStatic
    @JvmOverloads
    fun resolveAds(
        ads: List<Ad>,
        itemIndex: Int,
        nextPartitionIndex: Int,
        fromBriefing: Boolean,
        canPlaceVideo: Boolean,
        isNgl: Boolean,
        adQueryConfig: AdQueryConfig,
        neighboringUrls: List<String>,
        section: Section,
        adPosition: Int,
        brandSafetyTargeting: BrandSafetyTargetingKeys? = null,
    ): Observable<AdLogger.AdHolder> {
        ads.filter { it.isNoAd }.forEach { AdLogger.fireTrackingUrls(it.impressionValue, AdLogger.Event.IMPRESSION, null, fromBriefing, it, null) }
        val placeable = ads.filter { !it.isNoAd && (canPlaceVideo || !it.isVast) }
        val redirect = placeable.firstOrNull { it.sub_type == "dfp_redirect" }
        val flintAds = placeable - listOfNotNull(redirect)
        val fromFlint = Observable.fromIterable(flintAds.take(1)).map { ad ->
            ad.position = nextPartitionIndex
            AdLogger.AdHolder(ad).apply { backupAd = flintAds.getOrNull(1) }
        }
        if (redirect == null) return fromFlint
        val params = AdReporter.buildAdRequestParams(isNgl, fromBriefing, adPosition, canPlaceVideo, section.meta.adHints?.gamAdUnit, brandSafetyTargeting, flintAds.firstOrNull())
        val unitId = AdUnitOverrides.unitIdOverride ?: adQueryConfig.adUnitId ?: section.meta.adHints?.gamAdUnit?.unit_id
        return fromAdManager(redirect, unitId, params, neighboringUrls)
            .map { ad -> ad.position = nextPartitionIndex; AdLogger.AdHolder(ad).apply { backupAd = flintAds.firstOrNull() } }
            .switchIfEmpty(Observable.defer {
                AdLogger.fireTrackingUrls(redirect.impressionValue, AdLogger.Event.UNPLACED, null, fromBriefing, redirect, null)
                fromFlint
            })
    }

    /** As [resolveAds], for an answer whose Ad Manager request carries the ad server's winning bid (FLCPM). */
    @JvmStatic
    fun resolveAdsWithFloorCpm(
        ads: List<Ad>, itemIndex: Int, nextPartitionIndex: Int, fromBriefing: Boolean, canPlaceVideo: Boolean, isNgl: Boolean,
        adQueryConfig: AdQueryConfig, neighboringUrls: List<String>, section: Section, adPosition: Int, brandSafetyTargeting: BrandSafetyTargetingKeys?,
    ): Observable<AdLogger.AdHolder> =
        resolveAds(ads, itemIndex, nextPartitionIndex, fromBriefing, canPlaceVideo, isNgl, adQueryConfig, neighboringUrls, section, adPosition, brandSafetyTargeting)

    /** The native ad Ad Manager has for [redirect]; none when it has no ad or there is no ad unit. */
    private fun fromAdManager(redirect: Ad, unitId: String?, params: Map<String, Any>, neighboringUrls: List<String>): Observable<Ad> =
        Observable.create<Ad> { emitter ->
            if (unitId == null) {
                emitter.onComplete()
                return@create
            }
            AdLoader.Builder(FlipboardManager.instance.context, unitId)
                .forNativeAd { nativeAd ->
                    redirect.item?.dfpUnifiedNativeAd = nativeAd
                    emitter.onNext(redirect)
                    emitter.onComplete()
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        AdLogger.log.info("Ad Manager has no ad: %s", adError)
                        emitter.onComplete()
                    }
                })
                .build()
                .loadAd(request(redirect.item?.sourceURL, neighboringUrls, params))
        }.subscribeOn(AndroidSchedulers.mainThread())

    /** Loads a banner into [view], with the key-values of [params] as its targeting. */
    @JvmStatic
    fun loadAd(view: AdManagerAdView, contentUrl: String?, neighboringUrls: List<String>?, params: Map<String, Any>) {
        AdLogger.log.debug("Ad Manager banner request: %s", params.toQueryString())
        view.loadAd(request(contentUrl, neighboringUrls.orEmpty(), params))
    }

    private fun request(contentUrl: String?, neighboringUrls: List<String>, params: Map<String, Any>): AdManagerAdRequest =
        AdManagerAdRequest.Builder().apply {
            for ((key, value) in params) {
                if (value is Collection<*>) addCustomTargeting(key, value.map { it.toString() }) else addCustomTargeting(key, value.toString())
            }
            contentUrl?.let { setContentUrl(it) }
            if (neighboringUrls.isNotEmpty()) setNeighboringContentUrls(neighboringUrls)
        }.build()
}
