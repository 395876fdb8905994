/*
 * Fetches, prepares and hands off feed ads, and loads detail-screen banners through static
 * helpers. requestAd passes a series of gates, then builds an ad observable from either a direct
 * placeholder request or the ad API. loadAndPlaceAd turns that observable into a ready AdHolder
 * and gives it to tryToPlaceAd. Placed ads live in the sorted map returned by getPlacedAds, which
 * this class reads, trims and strips of web-view ad views. Shared state is pacingCounter, which
 * onAdSlotPassed advances, pendingAd, kept until a slot passes, and readyToLoad, which is cleared
 * while a floating ad is set up.
 */
package flipboard.service

import adquery.AdQueryConfig
import adquery.ImpressionTracker
import adsupport.AdHolderUtil
import ads.reporting.AdReporter
import ads.reporting.BrandSafetyTargetingKeys
import extensions.observeOnMain
import extensions.onMainThread
import extensions.subscribeOnIo
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.nativead.NativeAd
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FeedbackToast
import flipboard.gui.HomescreenMraidAdView
import flipboard.gui.PersistentVideoAdView
import flipboard.gui.StickyFloaterManager
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.app.ErrorReporter
import flipboard.model.Ad
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.os.Trace
import rxutil.LoggingSingleObserver
import shared.AdRequester
import util.ScreenUtil
import torrilia.VideoUrlResolver
import java.util.ArrayList
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * getPlacedAds supplies the placed ads keyed by item index, and tryToPlaceAd is handed each ready
 * or pending ad. An adLimit of -1, the default, means no cap on ads per feed.
 */
class AdManager2(
        private val activity: FlipboardActivity,
        private val fromBriefing: Boolean,
        private val adLimit: Int = -1,
        private val adQueryConfig: AdQueryConfig,
        private val getPlacedAds: () -> TreeMap<Int, AdLogger.AdHolder>,
        private val tryToPlaceAd: (AdLogger.AdHolder) -> Unit) {

    companion object {
        /**
         * Lives in the companion, so every instance shares it; only shouldLoadDetailBannerAd reads
         * or advances it.
         */
        private var attemptCount: Int = 0

        /**
         * The limit-ad-tracking flag is read on the IO dispatcher and passed as "1" or "0". It is
         * null when the advertising-id lookup throws, so a failed lookup still sends the request.
         */
        suspend fun AdManagerAdView.buildAndLoadAdRequest(
                context: Context,
                section: Section,
                item: FeedItem?
        ) {
            val limitAdTracking = withContext(Dispatchers.IO) {
                try {
                    if (AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled) {
                        "1"
                    } else {
                        "0"
                    }
                } catch (e: Exception) {
                    null
                }
            }
            AdRequester.loadAd(
                    this,
                    item?.sourceURL,
                    null,
                    AdReporter.buildAdRequestParams(
                            section.isGroup,
                            FlipboardManager.instance.isBriefingPlus,
                            0,
                            false,
                            section.meta.adHints?.gamAdUnit,
                            item?.let { BrandSafetyTargetingKeys.from(it, FlipboardManager.instance.isBriefingPlus) },
                            null,
                            limitAdTracking
                    ))
        }

        val isBriefingPersistentVideoEnabled: Boolean
            get() = ConfigManager.getConfig().enableBriefingDfpPersistentVideoAds

        val isVideoAdSupported: Boolean
            get() = VideoUrlResolver.canAutoplay()

        /** Whether ads are shown at all (the detail screen's banner asks). */
        fun isAdEnabled(): Boolean = !FlipboardManager.instance.shouldHideAds

        /** Loads the detail screen's banner for [item] of [section] into [view], at the detail pacing. */
        suspend fun loadBannerAd(view: AdManagerAdView, context: Context, section: Section?, item: FeedItem?) {
            // Because section is checked first, a null section returns without calling
            // shouldLoadDetailBannerAd, so it uses no pacing attempt.
            if (section != null && shouldLoadDetailBannerAd()) view.buildAndLoadAdRequest(context, section, item)
        }

        /** A persistent video floater was shown before its ad's impression was reported. */
        fun reportMissedImpression() {
            FlipboardManager.instance.analytics.logEvent("persistent_video_ad_missed_impression", null)
        }

        /**
         * The stored timestamp is what isPersistentVideoAllowed measures its frequency cap from.
         */
        fun markPersistentVideoSeen() {
            val editPrefs = flipboardSettings.edit()
            editPrefs.putLong("last_persistent_video_ad_seen", System.currentTimeMillis())
            editPrefs.apply()
        }

        /**
         * With the key removed, isPersistentVideoAllowed reads 0 as the last-seen time, so the
         * next check passes.
         */
        fun clearPersistentVideoSeen() {
            val editPrefs = flipboardSettings.edit()
            editPrefs.remove("last_persistent_video_ad_seen")
            editPrefs.apply()
        }

        fun shouldLoadDetailBannerAd(): Boolean {
            val fm = FlipboardManager.instance
            val versionName = if (fm.isBriefingPlus) "3.4.4" else "4.3.21"
            // The minimum version comes from the config entry keyed "320x50". It is compared
            // against a fixed version name rather than the installed one, and a missing entry
            // disables the banner.
            val minVersion = (if (fm.isBriefingPlus) ConfigManager.getConfig().DFPMinAppVersionBannerBriefing else ConfigManager.getConfig().DFPMinAppVersionBanner)["320x50"]

            return if (minVersion != null && fm.getVersionCode(minVersion) <= fm.getVersionCode(versionName)) {
                val adPacing = ConfigManager.getConfig().detailAdPacing
                // A pacing of zero or less disables the banner without advancing attemptCount.
                val shouldLoad = if (adPacing <= 0) {
                    AdLogger.log.d { "[shouldLoadDetailBannerAd] disabled, DetailAdPacing: $adPacing" }
                    false
                } else {
                    // Loads on every adPacing-th attempt, counting from zero. With pacing 3,
                    // attempts 0, 1, 2 and 3 give true, false, false and true.
                    val fullTest = attemptCount % adPacing == 0

                    AdLogger.log.d { "[shouldLoadDetailBannerAd] shouldLoad: $fullTest (pacing=$adPacing, attempt=$attemptCount)" }
                    attemptCount++
                    fullTest
                }
                shouldLoad
            } else {
                AdLogger.log.d { "[shouldLoadDetailBannerAd] disabled, current app version: $versionName, min app version: $minVersion" }
                false
            }
        }
    }

    /**
     * Lazily created per-ad flag arrays from shownFlagsFor, dropped by reset.
     */
    private val shownFlags = HashMap<Ad, BooleanArray>()
    /**
     * A prepared ad waiting for placement. requestAd retries it instead of fetching a new one, and
     * onAdSlotPassed or discardUnseenAds clears it.
     */
    private var pendingAd: AdLogger.AdHolder? = null
    /**
     * Counts ad slots passed. It feeds adPacing, the limit check, and the pacingCounter + 1 sent
     * with each request.
     */
    private var pacingCounter: Int = 0
    /**
     * False while a persistent video or native floater is being built. While false, requestAd does
     * nothing.
     */
    private var readyToLoad: Boolean = true

    /**
     * Non-null while a load is in flight, which blocks requestAd. loadAndPlaceAd's doFinally sets
     * it back to null.
     */
    private var loadingDisposable: Disposable? = null

    /**
     * Placed entries stay in the map; only the views of web-view ads are removed. pendingAd and
     * any in-flight load are left untouched.
     */
    fun reset() {
        pacingCounter = 0

        getPlacedAds()
                .values
                .filter { it.ad.item?.isAdWithWebView ?: false }
                .forEach { AdHolderUtil.removeViewIfNeeded(it) }
        shownFlags.clear()

        readyToLoad = true
    }

    fun trackImpression(ad: Ad, impressionTrackingUrls: List<String>?, event: AdLogger.Event, impressionTracker: ImpressionTracker? = null, view: View? = null) {
        // Does nothing once the ad reports its impression as logged. The tracker callback is
        // posted to the main thread after the URLs are fired.
        if (!ad.impressionLogged) {
            AdLogger.fireTrackingUrls(ad.impressionValue, event, impressionTrackingUrls, fromBriefing, ad, view)
            FlipboardManager.instance.postOnMainThread {
                impressionTracker?.onImpression()
            }
        }
    }

    fun requestAd(
            section: Section,
            adQueryFeedId: String,
            itemIndex: Int,
            nextPartitionIndex: Int,
            lastPlacedAdItemIndex: Int,
            lastAdShownOnGroup: Int,
            isFirstPartition: Boolean,
            floatingViewCoordinator: StickyFloaterManager,
            neighboringUrlsProvider: (() -> List<String>)?,
            brandSafetyTargetingProvider: (() -> BrandSafetyTargetingKeys?)?
    ) {
        // The gates run in this order, and each one returns without fetching. A placed ad beyond
        // lastPlacedAdItemIndex blocks, as does an existing pending ad, which is re-offered to
        // tryToPlaceAd instead.
        if (FlipboardManager.instance.shouldHideAds) {
            return
        }

        if (loadingDisposable != null) {
            return
        }

        if (maxPlacedIndex() > lastPlacedAdItemIndex) {
            return
        }

        if (!readyToLoad) {
            return
        }

        if (hasReachedAdLimit()) {
            return
        }

        if (pendingAd != null) {
            tryToPlaceAd(pendingAd!!)
            return
        }

        val pacing = adPacing(section.sectionId)
        val currentAdPrepOverride = AdReporter.getAdPrepOverrideNgl()

        // Outside briefing, ad prep holds the request until enough items have been shown since the
        // last ad. With pacing 5 and an override of 2, adPrep is 3, so at 2 items the call
        // returns. An override of -1 gives 0, and an override of 7 gives -2, which is clamped to
        // 0.
        if (!fromBriefing) {
            val adPrep = if (currentAdPrepOverride == -1) 0 else
                (pacing - currentAdPrepOverride).coerceIn(0, pacing)

            AdLogger.log.d { "Ad prep = $currentAdPrepOverride, Ad pacing = $pacing, items shown since last ad = $lastAdShownOnGroup" }
            if (lastAdShownOnGroup < adPrep) return
        }

        // When brand safety is on, a null provider or a null result ends the call. A later
        // requestAd tries again.
        val brandSafetyTargeting = if (AdReporter.isBrandSafetyEnabled(fromBriefing)) {
            val result = brandSafetyTargetingProvider?.invoke()
            if (result == null) {
                // contextual targeting input not available yet, wait a bit more
                return
            }

            AdLogger.log.d { "Brand Safety targeting: $result" }
            result
        } else null

        val neighboringUrls = neighboringUrlsProvider?.invoke().orEmpty()
        AdLogger.log.info("[Neighboring URLs] ${neighboringUrls.joinToString()}")

        if (flipboardSettings.getBoolean("pref_key_enable_ad_fetch_toast", false)) {
            val message = if (fromBriefing)
                "Fetching next ad"
            else
                "Fetching next ad after $lastAdShownOnGroup items since last ad, Ad Prep=$currentAdPrepOverride Ad Pacing=$pacing"
            FeedbackToast.showPlainToast(activity, message)
        }

        val start = System.currentTimeMillis()

        // The debug preference sends a locally built native placeholder with sub_type
        // "dfp_redirect" straight to resolveAds. Its minimum items and pages before shown are set
        // to the current pacing.
        val adObservable = if (flipboardSettings.getBoolean("pref_key_enable_dfp_direct_request", false)) {
            AdLogger.log.d { "Requesting an Ad from DFP" }
            val placeholderAd = Ad().apply {
                ad_type = "native"
                sub_type = "dfp_redirect"
                item = FeedItem().apply {
                    type = "dfp-redirect"
                }
                min_items_before_shown = pacing
                min_pages_before_shown = pacing
            }
            AdRequester.resolveAds(
                    listOf(placeholderAd),
                    itemIndex,
                    nextPartitionIndex,
                    fromBriefing,
                    isPersistentVideoAllowed,
                    true,
                    adQueryConfig,
                    neighboringUrls,
                    section,
                    pacingCounter + 1,
                    brandSafetyTargeting
            )
        } else {
            AdLogger.log.d { "Requesting an Ad from Flint" }

            AdApiClient.requestAd(
                    adQueryFeedId,
                    0,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    fromBriefing,
                    true,
                    AdReporter.buildAdRequestParams(
                            true,
                            fromBriefing,
                            pacingCounter + 1,
                            isPersistentVideoAllowed,
                            section.meta.adHints?.gamAdUnit,
                            brandSafetyTargeting),
                    isPersistentVideoAllowed
            )
                    .subscribeOnIo()
                    .doOnNext { flintObject -> if (flintObject.ads.isNullOrEmpty()) throw RuntimeException("No ads in result object") }
                    .map { it.ads!! }
                    .flatMap { ads ->
                        for (ad in ads)
                            // The load time of every returned ad is measured from start, taken
                            // before either request was built.
                            ad.setLoadingTime(System.currentTimeMillis() - start)

                        val dfpReference = ads.firstOrNull { it.sub_type == "dfp_redirect" }
                        // A floor CPM on the DFP reference skips the neighboring URLs
                        if (dfpReference?.flcpm != null) {
                            AdRequester.resolveAdsWithFloorCpm(
                                    ads, itemIndex, nextPartitionIndex,
                                    fromBriefing, isPersistentVideoAllowed,
                                    true, adQueryConfig, emptyList(),
                                    section, pacingCounter + 1, brandSafetyTargeting
                            )
                        } else
                            AdRequester.resolveAds(
                                    ads, itemIndex, nextPartitionIndex,
                                    fromBriefing, isPersistentVideoAllowed,
                                    true, adQueryConfig, neighboringUrls,
                                    section, pacingCounter + 1, brandSafetyTargeting
                            )
                    }
        }

        // Both branches share the same slot number, pacingCounter + 1, and the same brand-safety
        // keys.
        loadAndPlaceAd(adObservable, section, nextPartitionIndex, isFirstPartition, floatingViewCoordinator)
    }

    // Persistent video ads are allowed once the frequency cap since the last one seen has passed
    private val isPersistentVideoAllowed: Boolean
        get() {
            // A stored override of "-1", or none, uses the configured timeout. With 600 seconds,
            // video is allowed once more than 600000 ms have passed since the last-seen time. When
            // the video was never seen, the time reads as 0 and the check passes.
            val frequencyCapOverride = (flipboardSettings.getString("pref_key_persistent_video_ad_frequency_cap_override", null) ?: "-1").toInt()
            val timeoutSeconds = if (frequencyCapOverride == -1) ConfigManager.getConfig().showPersistentVideoTimeoutSeconds.toLong() else frequencyCapOverride.toLong()
            return System.currentTimeMillis() - flipboardSettings.getLong("last_persistent_video_ad_seen", 0L) > TimeUnit.SECONDS.toMillis(timeoutSeconds)
        }

    private fun hasReachedAdLimit(): Boolean {
        // With adLimit 3, requests stop once three slots have passed. With adLimit 0, they never
        // start.
        return adLimit != -1 && pacingCounter >= adLimit
    }

    fun maxPlacedIndex(): Int {
        // Returns the highest placed item index, or -1 when no ad is placed.
        return getPlacedAds().lastEntry()?.key ?: -1
    }

    fun release() {
        reset()
        loadingDisposable?.dispose()
    }

    /**
     * Every placed ad after lastItemShownPosition, exclusive, is removed from the map through the
     * tailMap view, and its view is dropped. Those ads and any pending ad are reported as
     * UNPLACED. With ads at 4, 10 and 16 and position 10, only 16 is returned; the pending ad's
     * position is never in the result.
     */
    fun discardUnseenAds(lastItemShownPosition: Int): Set<Int> {
        Trace.beginSection("AdManager:discardUnseenAds")
        val discardedAdPositions = mutableSetOf<Int>()
        val discardedAds: MutableList<AdLogger.AdHolder> = ArrayList()
        discardedAds.let {
            if (pendingAd != null)
                it += pendingAd as AdLogger.AdHolder
        }
        pendingAd = null
        getPlacedAds().tailMap(lastItemShownPosition, false).let {
            for (entry in it) {
                discardedAdPositions += entry.key
                discardedAds += entry.value
                AdHolderUtil.removeViewIfNeeded(entry.value)
            }
            it.clear()
        }

        discardedAds.let {
            for (ad in it)
                trackImpression(ad.ad, ad.ad.impression_tracking_urls, AdLogger.Event.UNPLACED)
        }

        Trace.endSection()
        return discardedAdPositions
    }

    fun adPacing(sectionId: String): Int {
        return AdLogger.adPacing(sectionId, pacingCounter, true)
    }

    private fun loadAndPlaceAd(
            adObservable: Observable<AdLogger.AdHolder>,
            section: Section,
            nextPartitionIndex: Int,
            isFirstPartition: Boolean,
            floatingViewCoordinator: StickyFloaterManager
    ) {
        // Pacing is captured before subscribing, so the ad's minimum items and pages use the value
        // from request time even if onAdSlotPassed runs meanwhile.
        val pacing = adPacing(section.sectionId)

        loadingDisposable?.dispose()
        adObservable
                .flatMap { adHolderInLoading ->
                    val ad = adHolderInLoading.ad
                    val type = ad.ad_type

                    if ("standard" == type) {
                        val item = ad.item
                        // A valid MRAID standard ad emits only after its view reports loaded. If
                        // that takes longer than the configured timeout, the timeout errors,
                        // reports UNPLACED and sends the error to ErrorReporter.
                        if (item != null && item.isMraidAd && ad.isValid) {
                            return@flatMap Observable.create<AdLogger.AdHolder> { emitter ->
                                    val adId = if (!fromBriefing) {
                                        ScreenUtil.maxAdHeight(activity)
                                    } else null
                                    val mraidView = HomescreenMraidAdView(activity, adId)
                                    mraidView.onMraidViewLoaded = {
                                        emitter.onNext(adHolderInLoading)
                                        emitter.onComplete()
                                    }
                                    mraidView.setAd(ad.item)
                                    adHolderInLoading.mraidView = mraidView
                                }
                                    .onMainThread()
                                    .timeout(ConfigManager.getConfig().briefingMraidAdsTimeoutSeconds.toLong(), TimeUnit.SECONDS)
                                    .doOnError { throwable ->
                                        trackImpression(ad, adHolderInLoading.ad.impression_tracking_urls, AdLogger.Event.UNPLACED)
                                        ErrorReporter.report(throwable)
                                    }
                        }
                    }
                    Observable.just(adHolderInLoading)
                }
                .observeOnMain()
                .flatMap { adHolder ->
                    val item = adHolder.ad.item
                    val ad = item?.dfpUnifiedNativeAd
                    val refersTo = item?.refersTo

                    // Floaters are never built on the first partition. A VAST ad becomes a
                    // persistent video floater only when autoplay is possible.
                    if (adHolder.ad.isVast && isVideoAdSupported && !isFirstPartition) {
                        readyToLoad = false
                        Observable.create { emitter: ObservableEmitter<AdLogger.AdHolder> ->
                            loadPersistentVideo(adHolder, section, floatingViewCoordinator, emitter)
                        }
                    } else if (adHolder.ad.isDfpPersistentVideo && refersTo != null && isBriefingPersistentVideoEnabled
                               && !isFirstPartition
                    ) {
                        readyToLoad = false
                        Observable.create { emitter: ObservableEmitter<AdLogger.AdHolder> ->
                            loadNativeAd(nextPartitionIndex, adHolder, floatingViewCoordinator, item, section, ad, refersTo, emitter)
                        }
                    } else {
                        // Plain ads leave loading enabled. The two floater branches keep it off
                        // until enableAds runs.
                        readyToLoad = true
                        Observable.just(adHolder)
                    }
                }
                .doOnNext {
                    it.ad.min_pages_before_shown = pacing
                    it.ad.min_items_before_shown = pacing

                    // The ad is stored as pending before placing is attempted, so a failed
                    // placement is retried on the next requestAd.
                    pendingAd = it
                    tryToPlaceAd(it)
                }
                .doFinally {
                    // Clearing the disposable on completion, error or disposal lets requestAd
                    // start the next load.
                    loadingDisposable = null
                }
                .subscribeWith(LoggingSingleObserver<AdLogger.AdHolder>())
                .also { loadingDisposable = it }
    }

    /**
     * Emits the holder once the view is laid out. The layout listener removes itself, so it emits
     * at most once even if layout changes again.
     */
    private fun loadPersistentVideo(
            adHolder: AdLogger.AdHolder,
            section: Section,
            floatingViewCoordinator: StickyFloaterManager,
            emitter: ObservableEmitter<AdLogger.AdHolder>
    ) {
        val adView = PersistentVideoAdView(
                activity,
                if (!fromBriefing) R.layout.persistent_video_ad_ngl else R.layout.persistent_video_ad)
        val ad = adHolder.ad
        adView.bindAd(this, section, ad, true)
        adHolder.view = adView

        // Only emit if the view is already laid out, or as soon as it is
        fun emit() {
            emitter.onNext(adHolder)
            emitter.onComplete()
        }

        if (ViewCompat.isLaidOut(adView) && !adView.isLayoutRequested) {
            emit()
        } else {
            adView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    emit()
                }
            })
        }
        floatingViewCoordinator.addFloater(adView, adHolder.ad.position)
    }

    private fun loadNativeAd(
            nextPartitionIndex: Int,
            adHolder: AdLogger.AdHolder,
            floatingViewCoordinator: StickyFloaterManager,
            item: FeedItem?,
            section: Section,
            ad: NativeAd?,
            refersTo: FeedItem,
            emitter: ObservableEmitter<AdLogger.AdHolder>
    ) {
        // On the non-briefing path, this spacing becomes the top and bottom padding of the native
        // ad view.
        val minPadding = activity.resources.getDimensionPixelSize(R.dimen.spacing_12)

        val layoutId = if (!fromBriefing) R.layout.constructed_native_ad_item_ngl else R.layout.constructed_native_ad_item
        val adId = if (!fromBriefing) ScreenUtil.maxAdHeight(activity) else null
        val block = ConstructedNativeAdView.create(activity, layoutId, isCustomizable = true, maxHeight = adId)

        val view = block.getNativeAdView()

        if (!fromBriefing) {
            view.setPadding(view.paddingLeft, minPadding, view.paddingRight, minPadding)
        }

        if (ad != null) {
            view.setNativeAd(ad)
        }


        block.bindItem(item, section)
        block.setOnClickListener { AdLogger.trackClick(refersTo.clickValue, refersTo.clickTrackingUrls, refersTo.flintAd, true) }
        // The first session start reports the referenced ad's impression and stamps the
        // persistent-video time. That stamp starts the frequency cap in isPersistentVideoAllowed.
        block.setOnSessionBegun a@{
            if (adHolder.ad.impressionLogged) {
                return@a
            }

            markPersistentVideoSeen()
            refersTo.flintAd?.let {
                this.trackImpression(it, it.impression_tracking_urls, AdLogger.Event.IMPRESSION, null, null)
            }
        }

        val postItem = block.asFloater()

        adHolder.view = postItem

        // Only emit if the view is already laid out, or as soon as it is
        fun emit() {
            emitter.onNext(adHolder)
            emitter.onComplete()
        }

        if (ViewCompat.isLaidOut(postItem.view) && !postItem.view.isLayoutRequested) {
            emit()
        } else {
            postItem.view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    emit()
                }
            })
        }
        floatingViewCoordinator.addFloater(postItem, adHolder.ad.position)
        // When the floater's animation ends, readyToLoad is restored, which loadAndPlaceAd had
        // cleared for this branch.
        floatingViewCoordinator.onAnimationEnd = {
            enableAds()
        }
    }

    /**
     * Moves pacing to the next slot and drops the pending ad, so the next requestAd fetches a new
     * one.
     */
    fun onAdSlotPassed() {
        ++pacingCounter
        pendingAd = null
    }

    fun isFromBriefing() = fromBriefing

    fun placedAdsInRange(startIndex: Int, startInclusive: Boolean, endIndex: Int, endInclusive: Boolean): Map<Int, AdLogger.AdHolder> {
        // Returns a subMap view of the placed ads, with each bound inclusive or exclusive as
        // requested.
        return getPlacedAds().subMap(startIndex, startInclusive, endIndex, endInclusive)
    }

    fun shownFlagsFor(ad: Ad): BooleanArray {
        val unit = shownFlags[ad]
        // The first call for an ad stores a five-element all-false array. Later calls return that
        // same array, so writes to it persist until reset.
        return unit ?: booleanArrayOf(false, false, false, false, false).also { this.shownFlags[ad] = it }
    }

    fun enableAds() {
        readyToLoad = true
    }

    /**
     * The offending ad is removed from its floater and view. It is then replaced by its backup ad
     * or turned into a "no-ad", and that replacement is run through loadAndPlaceAd. Loading is
     * paused in both cases.
     */
    fun replaceBrandSafetyAd(adHolder: AdLogger.AdHolder, section: Section, floatingViewCoordinator: StickyFloaterManager) {
        floatingViewCoordinator.removeFloater(adHolder.ad.position)
        AdHolderUtil.removeViewIfNeeded(adHolder)

        val adObservable: Observable<AdLogger.AdHolder>
        val impressionReason: String
        val backupAd = adHolder.backupAd
        if (backupAd != null) {
            readyToLoad = false
            AdLogger.log.info("> Replacing it with the Flint backup Ad")
            backupAd.impressionReason = "brand_safety_flint_ad"

            adObservable = AdRequester.resolveAds(listOf(backupAd), 0, 0, fromBriefing,
                    isPersistentVideoAllowed, true, adQueryConfig, emptyList(), section, pacingCounter + 1)
            impressionReason = "brand_safety_flint_ad"
        } else {
            readyToLoad = false
            AdLogger.log.info("> Replacing it with a no-ad")
            adHolder.ad.apply {
                this.impressionReason = "brand_safety_dropped"
                ad_type = "no-ad"
                item = null
            }

            adObservable = AdRequester.resolveAds(listOf(adHolder.ad), 0, 0, fromBriefing,
                    isPersistentVideoAllowed, true, adQueryConfig, emptyList(), section, pacingCounter + 1)
            impressionReason = "brand_safety_dropped"
        }
        loadAndPlaceAd(adObservable, section, 0, false, floatingViewCoordinator)

        val bundle = Bundle().apply {
            putString("content", adHolder.ad.sub_type)
            // In the no-ad branch, item was set to null above, so content_type is logged as an
            // empty string.
            putString("content_type", adHolder.ad.item?.type ?: "")
            putString("method", impressionReason)
        }
        FlipboardManager.instance.analytics.logEvent("brand_safety_ad_dropped", bundle)
    }

    /**
     * Returns the indices of placed web-view ads before the smaller of the first visible index and
     * the highest placed index, exclusive. With ads at 3, 9 and 15 and a first visible index of
     * 12, only 3 and 9 are checked, and the result keeps those whose item uses a web view.
     */
    fun getWebViewAdIndicesBefore(currentFirstVisibleItemIndex: Int): Set<Int> {
        val lastItemShownPosition = maxPlacedIndex()
        if (lastItemShownPosition < 0) return emptySet()

        return getPlacedAds().headMap(min(currentFirstVisibleItemIndex, lastItemShownPosition), false)
                .filterValues {
                    it.ad.item?.isAdWithWebView ?: false
                }
                .keys
    }
}
