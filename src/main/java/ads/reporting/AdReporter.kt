/*
 * Builds the key/value map sent with ad requests, fires tracking URLs and analytics events for
 * video ad playback and taps, reads local overrides for ad insertion spacing and preparation
 * counts, and runs the flow a user follows to report an ad. Reporting starts in
 * showAdReportingDialog. Its action sheet items send a reason through a confirmation alert into
 * reportAd, which posts the report on the IO scheduler. When the response carries a presigned URL
 * and attachments are allowed, uploadAdReport sends a screenshot and JSON copies of the item and
 * its metadata to that URL. The limit-ad-tracking flag is cached in object state shared by every
 * caller and filled lazily by AdTrackingLimitMapper. The playback tracking methods are
 * synchronized on the object, and trackPlaybackQuartiles relies on a caller-owned BooleanArray so
 * that each quartile fires once.
 */
package ads.reporting

import android.content.Context
import android.view.View
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import experiments.ExperimentsHelper
import flipboard.activities.FlipboardActivity
import flipboard.ads.OmidAds
import flipboard.app.ErrorReporter
import flipboard.app.flipping.ScreenshotSession
import flipboard.consent.ConsentHelper
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.AdReportingBody
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.gui.ActionSheet
import flipboard.gui.FeedbackToast
import flipboard.model.Tracking
import flipboard.model.flapresponse.AdReportResponse
import flipboard.service.AdLogger
import flipboard.service.AdUnitOverrides
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.VideoPlaybackSettings
import flipboard.service.flipboardSettings
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.util.FlipLog
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Optional
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import json.JsonUtil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import rxutil.LoggingSingleObserver
import util.CollectionUtil
import torrilia.LocationHelper
import torrilia.VideoUrlResolver
import ui.setTitleText
import vast.VendorVerificationSession

/**
 * Helpers used to report ads, fire ad tracking and build ad request parameters
 */
object AdReporter {

    /**
     * Logger tagged with the object's simple class name; the nested upload and report consumers
     * write to it too.
     */
    private val log = FlipLog.create(AdReporter::class.java.simpleName)

    /**
     * Media type for the JSON parts of the screenshot upload.
     */
    private val JSON = "application/json".toMediaType()

    /**
     * Cached limit-ad-tracking flag: empty until an advertising id lookup succeeds, and reset to
     * empty after a failed one.
     */
    private var limitAdTracking: Optional<Boolean> = Optional.empty()
    /**
     * Counts failed advertising id lookups; AdTrackingLimitMapper stops trying once this reaches 3
     * and never resets it.
     */
    private var adIdRetryCount = 0

    /**
     * A null list fires nothing, so callers can pass the result of a firstOrNull lookup directly.
     */
    private fun fireTrackingUrls(trackingUrl: List<String>?) {
        trackingUrl?.let { AdLogger.fire(it) }
    }

    /**
     * Upload the screenshot, post contents, and ad report
     * using the presigned URL
     *
     * @param presignedUrlResponse presigned URL returned by the report request
     * @param contentView view of the post
     * @param pkg the reported ad item
     * @param reportingBody metadata about the post and ad
     * @param reason reason the ad was reported, no screenshot is taken for irrelevant ads
     */
    private fun uploadAdReport(
        presignedUrlResponse: String,
        contentView: View,
        pkg: FeedItem,
        reportingBody: AdReportingBody,
        reason: AdReportReason
    ) {
        // capture the screenshot of the view
        val context = contentView.context
        // Irrelevant reports carry no screenshot, so the view is not captured for them.
        val capturedView: ScreenshotSession? = if (reason != AdReportReason.irrelevant) {
            ScreenshotSession.snapshot(
                contentView,
                CollectionUtil.resolveThemeColor(context, R.attr.backgroundDefault)
            )
        } else {
            null
        }
        // Stays null when no screenshot was taken or saving it failed; the upload below still runs
        // and sends only the two JSON parts.
        var viewFileBody: RequestBody? = null
        if (capturedView != null) {
            // save the captured screenshot
            with(StringBuilder(context.cacheDir.absolutePath)) {
                // The separator is added only when missing, so a cache path with or without a
                // trailing slash both end in /report_ad_screenshot.jpg.
                val last = get(lastIndex)

                if (last != '/') {
                    append("/")
                }

                val file = File(append("report_ad_screenshot.jpg").toString())

                // The same file name is reused for every report, so the previous screenshot is
                // deleted first and cannot be sent again.
                file.delete()
                try {
                    file.createNewFile()
                    capturedView.save(file)
                    viewFileBody =
                        file.asRequestBody("image/jpeg".toMediaType())
                } catch (e: IOException) {
                    ErrorReporter.report(e, "Failed to upload ad info to S3")
                } finally {
                    // Runs in finally, so the snapshot is released whether saving succeeded or
                    // threw.
                    capturedView.release()
                }

            }
        }
        val itemRequestBody =
            JsonUtil.toJson(pkg).toRequestBody(JSON)
        val bodyRequestBody =
            JsonUtil.toJson(reportingBody).toRequestBody(JSON)
        // The upload runs on the IO scheduler and its callbacks run on the main thread; a failure
        // is only reported and logged, and the user is never told.
        CollectionUtil.observeOnMain(
            CollectionUtil.subscribeOnIo(
                FlipboardManager.instance.flapClient.getFlapService().uploadAdScreenshot(
                    presignedUrlResponse,
                    emptySet(),
                    viewFileBody,
                    itemRequestBody,
                    bodyRequestBody
                )
            )
        )
            .doOnNext(UploadSuccessConsumer(presignedUrlResponse))
            .doOnError(UploadErrorConsumer.INSTANCE)
            .subscribe(LoggingSingleObserver())
    }

    /**
     * Gathers the post and ad metadata into an AdReportingBody and flags the ad; the file upload
     * is chained from the response through ReportSuccessConsumer.
     */
    private fun reportAd(
        activity: FlipboardActivity,
        section: Section?,
        pkg: FeedItem,
        reason: AdReportReason,
        contentView: View
    ) {
        // When the item wraps another item, the text and image come from the inner post, while ad
        // identifiers still come from the outer item.
        val post: FeedItem = pkg.refersTo ?: pkg

        val title = post.strippedTitle
        val excerpt = post.strippedExcerptText ?: post.caption
        // The native ad's advertiser is preferred, and the item's own advertiser name is used only
        // when it is absent.
        val advertiser = pkg.dfpUnifiedNativeAd?.advertiser ?: pkg.advertiserName
        val mediationAdapterClassName = pkg.adHolder
            ?.ad
            ?.mediationAdapterClassName
            ?: pkg.dfpUnifiedNativeAd?.responseInfo?.mediationAdapterClassName
        val adImageUrl = post.imageURL
        val adIndex: String? = pkg.clickValue
        val impressionIndex: String? = pkg.impressionValue
        val flAdId = pkg.flintAd?.flint_ad_id
        val flOrderId = pkg.flintAd?.orderId

        val gamAdUnit = section?.meta?.adHints?.gamAdUnit?.unit_id

        val reportingBody = AdReportingBody(
            title,
            excerpt,
            advertiser,
            mediationAdapterClassName,
            adImageUrl,
            adIndex,
            impressionIndex,
            flAdId,
            flOrderId,
            gamAdUnit
        )
        val queryId: String? = pkg.adHolder?.ad?.queryId?.toString()
        val sectionId: String? = section?.sectionId
        val config = ConfigManager.getConfig()
        // Attachments are off only when the config disables them and the user is not internal;
        // internal users always attach, and so does everyone when the flag is false.
        val shouldAttachFiles =
            !(config.disableAdReportAttachmentUpload && !FlipboardManager.instance.isInternalUser)

        // Report the ad, the response may carry a presigned URL for the file upload
        if (queryId != null && sectionId != null) {
            // The report needs both a query id and a section id, so an ad with no holder query id,
            // or a report made with no section, is never sent.
            CollectionUtil.observeOnMain(
                CollectionUtil.subscribeOnIo(
                    FlipboardManager.instance.flapClient.getFlapService().flagAd(
                        queryId,
                        sectionId,
                        reason.name,
                        shouldAttachFiles,
                        reportingBody.wrapper
                    )
                )
            )
                .doOnNext(
                    ReportSuccessConsumer(
                        reportingBody,
                        shouldAttachFiles,
                        contentView,
                        pkg,
                        reason
                    )
                )
                .doOnError(ReportErrorConsumer.INSTANCE)
                .subscribe(LoggingSingleObserver())
        } else {
            // The else branch covers a missing queryId and also a missing sectionId, though the
            // message names only the query id.
            ErrorReporter.report(RuntimeException("No queryId To report ad with"))
        }

        // The thank-you toast is shown right away, whether the report was sent and before any
        // response arrives.
        FeedbackToast.showPlainToast(activity, activity.getString(R.string.thank_you_feedback))
    }

    /**
     * Get the combined key/value pairs and metadata for a specific ad unit
     *
     * @param isScrolling true if the ad is shown in the scrolling layout
     * @param fromBriefing indicate if this ad is from briefing
     * @param adPosition position of the ad
     * @param canPlaceVideoAd true if a video ad may be placed
     * @param adUnit the ad unit to be served to
     * @param brandSafetyTargetingKeys keys of metadata associated with brand safety ads
     * @param flintWinAd flint ad
     * @param isLimitedAdTrackingEnabledValue value for the limit_ad_tracking key
     */
    @JvmStatic
    fun buildAdRequestParams(
        isScrolling: Boolean,
        fromBriefing: Boolean,
        adPosition: Int,
        canPlaceVideoAd: Boolean,
        adUnit: AdUnit?,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
        flintWinAd: Ad? = null,
        isLimitedAdTrackingEnabledValue: String? = null
    ): Map<String, Any> {
        // Starts from a copy of the ad unit's own key/values, so the unit's map is not changed;
        // the fixed keys set below overwrite any key of the same name.
        val params = adUnit?.kvs?.toMutableMap() ?: mutableMapOf()
        params["ngl"] = if (isScrolling) "1" else "0"
        // limit_ad_tracking is added only when the caller supplies a value; this method never
        // reads the cached flag itself.
        isLimitedAdTrackingEnabledValue?.let { limitAdTracking ->
            params["limit_ad_tracking"] = limitAdTracking
        }
        params["ad_position"] = adPosition
        // "1" only when the user setting, the resolver and the caller all allow video; any one of
        // them being false gives "0".
        val autoPlayVideo =
            if (VideoPlaybackSettings.isAutoplayEnabled() && VideoUrlResolver.canAutoplay() && canPlaceVideoAd) "1" else "0"
        params["autoplay_video_ok"] = autoPlayVideo

        if (flintWinAd != null) {
            flintWinAd.flcpm?.let { flcpm ->
                AdLogger.log.d {
                    "flint header bidding: flcpm $flcpm " +
                            "ad_type ${flintWinAd.ad_type} " +
                            "sub_type ${flintWinAd.sub_type} "
                }

                // A VAST bid is dropped when autoplay is off; for example a VAST win with flcpm
                // 2.5 and autoplay_video_ok "0" sends no FLCPM, while a non-VAST win sends 2.5.
                val shouldSuppressBid = flintWinAd.isVast && autoPlayVideo == "0"
                if (!shouldSuppressBid) {
                    // A local override replaces the winning bid price whenever it is set.
                    params["FLCPM"] = AdUnitOverrides.flcpmOverride ?: flcpm
                }
            }

            flintWinAd.flint_bidder?.let {
                params["flint_bidder"] = it
            }

            flintWinAd.flint_ad_id?.let {
                params["flint_ad_id"] = it
            }
        }

        // Briefing ads never get the brand_safety flag, because isBrandSafetyEnabled returns false
        // for them.
        if (isBrandSafetyEnabled(fromBriefing)) {
            params["brand_safety"] = "1"
        }

        // Empty collections and null values are left out of the map rather than sent empty.
        if (brandSafetyTargetingKeys != null) {
            with(brandSafetyTargetingKeys) {
                if (brandSafetyTags.isNotEmpty()) {
                    params["brand_safety_tags"] = brandSafetyTags
                }
                if (keywords.isNotEmpty()) {
                    params["keywords"] = keywords
                }
                if (adjacentTopics.isNotEmpty()) {
                    params["adjacent_topics"] = adjacentTopics
                }
                if (contentUrls.isNotEmpty()) {
                    params["content_urls"] = contentUrls
                }
                turl?.let { params["turl"] = it }
                isFirstAdjacentItemClean?.let { params["isFirstAdjacentItemClean"] = if (it) "1" else "0" }
            }
        }

        params["connection"] = FlipboardManager.instance.networkManager.connectionType

        params["experiments"] = ExperimentsHelper.getExperimentsParam()

        // The comparison with true also covers a null status, which adds nothing.
        if (FlipboardManager.instance.bundleStatus == true) {
            params["bundle_status"] = "1"
        }
        val installPromoId = flipboardSettings.getString("install_promotion_id", null)
        if (installPromoId != null) {
            params["promotion"] = installPromoId
        }
        val uspString = ConsentHelper.getCcpaConsentString()
        if (uspString != null) {
            params["us_privacy"] = uspString
        }

        // Presence flags only: "1" or "0", never the location or the email itself.
        params["has_location"] = if (LocationHelper.getLastKnownLocation() == null) "0" else "1"
        params["has_email"] = if (FlipboardManager.instance.user.hasEmail()) "1" else "0"
        params["has_verified_email"] =
            if (FlipboardManager.instance.user.hasVerifiedEmail()) "1" else "0"

        return params
    }

    /**
     * Check the locale of the device to verify if brand safety should be enabled
     *
     * Brand safety is only enabled for the en-US locale
     *
     * @param fromBriefing indicate if this ad is from briefing, brand safety is never enabled there
     * @return true if brand safety is supported and the device locale is en-US
     */
    @JvmStatic
    fun isBrandSafetyEnabled(fromBriefing: Boolean = false): Boolean {
        // Both language and country must match, so en-GB or es-US turns brand safety off.
        val isEnglishLanguage = Locale.getDefault().language == Locale.US.language
                && Locale.getDefault().country == Locale.US.country
        // fromBriefing is already false when the version check runs, so the main app threshold is
        // always the one used here.
        return !FlipboardManager.instance.isRestrictedMode
                && !fromBriefing
                && isEnglishLanguage
                && isAppVersionSupported(ConfigManager.getConfig().adBrandSafetyMinAppVersion, fromBriefing)
    }

    /**
     * Logs the pause metric and fires the pause URLs of the first Tracking entry that has any.
     */
    @JvmStatic
    @Synchronized
    fun firePauseTracking(
        adMetricValues: AdMetricValues?,
        flintMetricValues: Ad?,
        spec: List<Tracking>?,
        fromBriefing: Boolean
    ) {
        AdLogger.logTrackingEvent(adMetricValues?.pause, flintMetricValues,  true, fromBriefing)
        // Only the first entry with non-null pause URLs fires; pause URLs in later entries are
        // ignored.
        fireTrackingUrls(spec?.firstOrNull { it.pause != null }?.pause)
    }

    /**
     * Fires every quartile up to positionInPercents that has not yet fired, for example after a
     * seek. firedQuartileMetrics needs at least five slots, with 0 to 4 for start, 25, 50, 75 and
     * 100 percent. Example: at 60 percent with only slot 0 set, 60 / 25 = 2, so slot 2 fires and
     * then slot 1, and the walk stops at 0. Quartiles fire from highest to lowest.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun trackPlaybackQuartiles(
        pkg: FeedItem? = null,
        positionInPercents: Int,
        adMetricValues: AdMetricValues?,
        omVast: VendorVerificationSession? = null,
        volumeRatio: Float = 0.0f,
        context: Context? = null,
        spec: List<Tracking>?,
        firedQuartileMetrics: BooleanArray,
        fromBriefing: Boolean,
        isUnitedStates: Boolean,
        isFlip: Boolean = false
    ) {
        // Out-of-range positions are reported and nothing fires, which also keeps the index below
        // within the array.
        if (positionInPercents !in 0..100) {
            ErrorReporter.report(IllegalStateException("Position percentage is wrong $positionInPercents"))
            return
        }

        // walk back from the reached quartile until one that was already fired
        (positionInPercents / 25 downTo 0)
            .takeWhile { !firedQuartileMetrics[it] }
            .forEach { i ->
                adMetricValues?.run {
                    // Slots are marked only inside the adMetricValues block, so with null metrics
                    // nothing fires and the slots stay open for a later call.
                    firedQuartileMetrics[i] = true
                    AdLogger.logQuartileEvent(
                        getImpressionForPosition(i),
                        null,
                        false,
                        fromBriefing,
                        isUnitedStates
                    )
                    spec?.run {
                        when (i) {
                            0 -> {
                                fireTrackingUrls(
                                    firstOrNull { it.start != null }?.start
                                )
                                // Without a context the music volume ratio falls back to 0.
                                val musicVolumeRatio = context?.let {
                                    OmidAds.getMusicVolumeRatio(it)
                                } ?: 0.0f
                                // Vendor verification callbacks are posted to the main thread,
                                // because this method may run on whatever thread the player
                                // reports progress from.
                                FlipboardManager.instance.postOnMainThread {
                                    omVast?.onStart(volumeRatio, musicVolumeRatio)
                                }

                                // For a flint ad, its impression URLs and the VAST impression URLs
                                // are merged and fired together as one impression at playback
                                // start.
                                pkg?.flintAd?.let {
                                    val list = mutableListOf<String>()

                                    it.impression_tracking_urls?.let { urls ->
                                        list.addAll(urls)
                                    }

                                    pkg.vast?.ad?.impression?.let { urls ->
                                        list.addAll(urls)
                                    }

                                    AdLogger.fireTrackingUrls(
                                        it.impressionValue,
                                        AdLogger.Event.IMPRESSION,
                                        list,
                                        isUnitedStates,
                                        it,
                                        null
                                    )
                                    FlipboardManager.instance.postOnMainThread {
                                        omVast?.onImpression()
                                    }
                                }

                                if(isFlip) {
                                    FlipboardManager.instance.analytics.logEvent("see_persistent_video_ad", null)
                                }
                                FlipboardManager.instance.analytics.logEvent("playback_percent_0", null)
                            }
                            1 -> {
                                fireTrackingUrls(
                                    firstOrNull { it.firstQuartile != null }?.firstQuartile
                                )
                                FlipboardManager.instance.postOnMainThread {
                                    omVast?.onFirstQuartile()
                                }

                                FlipboardManager.instance.analytics.logEvent("playback_percent_25", null)
                            }
                            2 -> {
                                fireTrackingUrls(
                                    firstOrNull { it.midpoint != null }?.midpoint
                                )
                                FlipboardManager.instance.postOnMainThread {
                                    omVast?.onMidpoint()
                                }

                                FlipboardManager.instance.analytics.logEvent("playback_percent_50", null)
                            }
                            3 -> {
                                fireTrackingUrls(
                                    firstOrNull { it.thirdQuartile != null }?.thirdQuartile
                                )
                                FlipboardManager.instance.postOnMainThread {
                                    omVast?.onThirdQuartile()
                                }

                                FlipboardManager.instance.analytics.logEvent("playback_percent_75", null)
                            }
                            4 -> {
                                fireTrackingUrls(
                                    firstOrNull { it.complete != null }?.complete
                                )
                                FlipboardManager.instance.postOnMainThread {
                                    omVast?.onComplete()
                                }

                                FlipboardManager.instance.analytics.logEvent("playback_percent_100", null)
                                if(isFlip) {
                                    FlipboardManager.instance.analytics.logEvent("persistent_video_ad_completed", null)
                                }
                            }
                        }
                    }
                }
            }
    }

    /**
     * Logs only the rewind metric; unlike pause, no tracking spec URLs are fired.
     */
    @JvmStatic
    @Synchronized
    fun fireRewindTracking(
        adMetricValues: AdMetricValues?,
        flintMetricValues: Ad?,
        fromBriefing: Boolean
    ) {
        AdLogger.logTrackingEvent(adMetricValues?.rewind, flintMetricValues, true, fromBriefing)
    }

    /**
     * Logs the tap-to-expand metric, notifies verification of fullscreen and fires the first
     * fullscreen URLs in the spec.
     */
    @Synchronized
    fun fireTapToExpandTracking(
        adMetricValues: AdMetricValues?,
        flintMetricValues: Ad?,
        omVast: VendorVerificationSession? = null,
        spec: List<Tracking>? = null,
        fromBriefing: Boolean
    ) {
        AdLogger.logTrackingEvent(
            adMetricValues?.tap_to_expand,
            flintMetricValues,
            true,
            fromBriefing
        )
        // Unlike the quartile callbacks, this is called directly on the calling thread instead of
        // being posted to the main thread.
        omVast?.onFullscreen()
        spec?.let { fireTrackingUrls(it.firstOrNull { it.fullscreen != null }?.fullscreen) }
    }

    /**
     *
     * @param activity the current activity
     * @param section the section the ad was reported on
     * @param ad the reported ad item
     * @param contentView view of the post
     */
    fun showAdReportingDialog(
        activity: FlipboardActivity,
        section: Section?,
        ad: FeedItem,
        contentView: View
    ) {
        // log analytics
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
        // The exit event is filled in here but submitted only when the sheet is dismissed, so it
        // can record whether a reason was confirmed.
        event.set(CommonEventData.type, EventDataType.report_ad)

        (ad.adHolder?.ad?.queryId)?.let {
            event.set(
                CommonEventData.item_id,
                it
            )
        }

        val dialog = ActionSheet.create(activity)
        // Mutable flag shared by the confirm handler, which sets it, and the dismiss listener,
        // which reads it.
        val typeSelected = Ref(false)
        val reasonHandler =
            ReasonConfirmHandler(
                activity = activity,
                dialog = dialog,
                section = section,
                ad = ad,
                contentView = contentView,
                exitEvent = event,
                typeSelected = typeSelected
            )
        dialog.setTitle(R.string.ad_reporting_title)
        // dismissOnClick is false, so the sheet stays open while the confirmation alert is shown
        // and closes only from the alert's buttons.
        dialog.addItem(
            R.string.ad_reporting_deceptive,
            dismissOnClick = false,
            onClick = DeceptiveReasonHandler(reasonHandler)
        )
        dialog.addItem(
            R.string.ad_reporting_broken,
            dismissOnClick = false,
            onClick = BrokenReasonHandler(reasonHandler)
        )

        dialog.addItem(
            R.string.ad_reporting_irrelevant,
            dismissOnClick = false,
            onClick = IrrelevantReasonHandler(reasonHandler)
        )
        dialog.addItem(
            R.string.ad_reporting_inappropriate,
            dismissOnClick = false,
            onClick = InappropriateReasonHandler(reasonHandler)
        )
        // The scam item reports with the reason fake.
        dialog.addItem(
            R.string.ad_reporting_scam,
            dismissOnClick = false,
            onClick = ScamReasonHandler(reasonHandler)
        )
        // Any dismissal submits the exit event once, with success 1 only if a reason was confirmed
        // first.
        dialog.setOnDismissListener { _ ->
            event.set(
                CommonEventData.success,
                if (typeSelected.value) 1 else 0
            )
            event.submit()
        }
        dialog.show()

        // The enter event is submitted right after the sheet is shown, so in the log it comes
        // before the exit event.
        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        enterEvent.set(CommonEventData.type, EventDataType.report_ad)

        (ad.adHolder?.ad?.queryId)?.let {
            enterEvent.set(
                CommonEventData.item_id,
                it
            )
        }
        enterEvent.submit()
    }

    /**
     * Determine if this feature is supported by the current running version of the app.
     *
     * @param checkVersion minimum app version for the feature
     * @param fromBriefing compare against the briefing app version instead of the main app version
     */
    fun isAppVersionSupported(checkVersion: String?, fromBriefing: Boolean): Boolean {
        // A missing minimum version from the config turns the feature off.
        if (checkVersion == null) {
            return false
        }
        val manager = FlipboardManager.instance
        val currentVersion = manager.getVersionCode(checkVersion)
        val flipboardMinVersion =
            manager.getVersionCode(if (fromBriefing) "3.4.4" else "4.3.21")
        // True when the version code of checkVersion is at most the fixed threshold's code chosen
        // by fromBriefing; a larger checkVersion gives false.
        return currentVersion <= flipboardMinVersion
    }

    /**
     * Convert the key/values map into a string suitable as a query string
     *
     */
    fun Map<String, Any>.toQueryString() =
        entries.joinToString("&") { (key, value) ->
            if (value is Collection<*>) {
                // Collections are joined by commas and entries by ampersands, so mapOf("ngl" to
                // "1", "keywords" to listOf("a", "b")) gives ngl=1&keywords=a,b; values are not
                // URL-encoded here.
                key + "=" + value.joinToString(",")
            } else {
                "$key=$value"
            }
        }

    /**
     * A stored override of 0 or more wins; otherwise the config range is used, raised to at least
     * 1.
     */
    @JvmStatic
    fun getAdInsertionRangeOverrideFlipping() : Int {
        // The setting is stored as a string, and "-1" is both the default and the "no override"
        // marker.
        val flippingOverrideRange = flipboardSettings.getString("pref_key_ad_insertion_range_override_flipping", "-1")?.toInt() ?: -1

        // Example: a stored "-1" with a config range of 0 gives 1, while a stored "0" gives 0
        // because overrides are not clamped.
        return if (flippingOverrideRange <= -1) {
            ConfigManager.getConfig().adInsertionRange.coerceAtLeast(1)
        } else {
            flippingOverrideRange
        }
    }

    @JvmStatic
    fun getAdInsertionRangeOverrideNgl() : Int {
        val nglOverrideRange = flipboardSettings.getString("pref_key_ad_insertion_range_override_ngl" ,"-1")?.toInt() ?: -1

        // Same rule as the flipping variant, using the NGL setting key and the NGL config range.
        return if (nglOverrideRange <= -1) {
            ConfigManager.getConfig().adInsertionRangeNGL.coerceAtLeast(1)
        } else {
            nglOverrideRange
        }
    }

    /**
     * Unlike the insertion range, the config fallback for ad prep is returned without a lower
     * bound.
     */
    @JvmStatic
    fun getAdPrepOverrideFlipping(): Int {
        val flippingOverrideRange = flipboardSettings.getString("pref_key_ad_prep_override_flipping", "-1")?.toInt() ?: -1

        return if (flippingOverrideRange <= -1) {
            ConfigManager.getConfig().adPrep
        } else {
            flippingOverrideRange
        }
    }

    /**
     * Same override rule as getAdPrepOverrideFlipping, using the NGL key and the NGL config value.
     */
    fun getAdPrepOverrideNgl(): Int {
        val nglOverrideRange = flipboardSettings.getString("pref_key_ad_prep_override_ngl" ,"-1")?.toInt() ?: -1

        return if (nglOverrideRange <= -1) {
            ConfigManager.getConfig().adPrepNGL
        } else {
            nglOverrideRange
        }
    }

    /**
     * Takes the cached value at call time; the mapper does the advertising id lookup on the
     * subscribing thread, and the lookup blocks, so subscribers need to stay off the main thread.
     */
    fun fetchLimitAdTracking(context: Context): Observable<Boolean> {
        return Observable.just(limitAdTracking).map(
            AdTrackingLimitMapper(
                context
            )
        )
    }

    /**
     * The button is enabled unless the config disables it.
     */
    fun isAdReportButtonEnabled(): Boolean {
        return !ConfigManager.getConfig().disableAdReportButton
    }

    /**
     * Resolves the limit-ad-tracking flag, querying the advertising id client only while no value
     * is cached and fewer than three lookups have failed.
     */
    private class AdTrackingLimitMapper(
        val context: Context
    ) : Function<Optional<Boolean>, Boolean> {

        // the advertising id lookup is tried at most three times
        override fun apply(adTrackingLimit: Optional<Boolean>): Boolean {
            // Reads and writes the shared object fields without locking, so concurrent subscribers
            // can each run a lookup.
            return if (!adTrackingLimit.isPresent && adIdRetryCount < 3) {
                try {
                    val adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    limitAdTracking = Optional.of(adIdInfo.isLimitAdTrackingEnabled)
                } catch (ex: Exception) {
                    adIdRetryCount += 1
                    FlipLog.main.d { "Play Services not available" }
                    limitAdTracking = Optional.empty()
                    return false
                }
                // Returns the freshly stored value, which later calls reuse without a new lookup.
                limitAdTracking.get()
            } else {
                // After three failures an empty cache yields false for every later call.
                adTrackingLimit.orElse(false)
            }
        }
    }

    /**
     * Logs a successful upload and, for internal users only, also logs the presigned URL it went
     * to.
     */
    private class UploadSuccessConsumer(val presignedUrlResponse: String) : Consumer<Any> {
        override fun accept(b: Any) {
            AdReporter.log.info("Successfully uploaded ad info")

            if (FlipboardManager.instance.isInternalUser) {
                AdReporter.log.info("Uploaded to %s", presignedUrlResponse)
            }
        }

    }

    /**
     * Stateless, so one shared INSTANCE serves every upload.
     */
    private class UploadErrorConsumer : Consumer<Throwable> {
        companion object {
            val INSTANCE: UploadErrorConsumer = UploadErrorConsumer()
        }

        override fun accept(throwable: Throwable) {
            ErrorReporter.report(throwable, "Error reporting ad")
            if (FlipboardManager.instance.isInternalUser) {
                AdReporter.log.error("There was an error uploading the ad payload")
            }
        }
    }

    /**
     * Holds what uploadAdReport needs until the report response arrives.
     */
    private class ReportSuccessConsumer(
        val reportingBody: AdReportingBody,
        val shouldAttachFiles: Boolean,
        val contentView: View,
        val pkg: FeedItem,
        val reason: AdReportReason,
    ) : Consumer<AdReportResponse> {
        override fun accept(response: AdReportResponse) {
            AdReporter.log.info("Successfully reported ad %s", reportingBody.toString())
            val url = response.presignedUrl
            // The upload runs only when the server returned a presigned URL and attachments are
            // allowed; otherwise the report stands alone.
            if (url != null) {
                if (shouldAttachFiles) {
                    uploadAdReport(
                        url,
                        contentView,
                        pkg,
                        reportingBody,
                        reason
                    )
                }
            }
        }
    }

    /**
     * Reports a failed flag request; the toast was already shown in reportAd, so the user is never
     * told about the failure.
     */
    private class ReportErrorConsumer : Consumer<Throwable> {
        companion object {
            val INSTANCE: ReportErrorConsumer = ReportErrorConsumer()
        }

        override fun accept(it: Throwable) {
            ErrorReporter.report(it, "Error reporting ad")
        }
    }

    /**
     * Each reason handler binds one AdReportReason to the shared confirm handler, so every sheet
     * item goes through the same confirmation alert.
     */
    private class DeceptiveReasonHandler(val handler: (AdReportReason) -> Unit) :
        () -> Unit {
        override fun invoke() {
            handler(AdReportReason.deceptive)
        }
    }

    private class BrokenReasonHandler(val handler: (AdReportReason) -> Unit) :
        () -> Unit {
        override fun invoke() {
            handler(AdReportReason.broken)
        }
    }

    private class IrrelevantReasonHandler(val handler: (AdReportReason) -> Unit) :
        () -> Unit {
        override fun invoke() {
            handler(AdReportReason.irrelevant)
        }
    }

    private class InappropriateReasonHandler(val handler: (AdReportReason) -> Unit) :
        () -> Unit {
        override fun invoke() {
            handler(AdReportReason.inappropriate)
        }
    }

    private class ScamReasonHandler(val handler: (AdReportReason) -> Unit) :
        () -> Unit {
        override fun invoke() {
            handler(AdReportReason.fake)
        }
    }

    /**
     * Asks for confirmation before a reason is reported; both alert buttons close the action
     * sheet, while dismissing the alert in any other way leaves the sheet open.
     */
    private class ReasonConfirmHandler(
        val activity: FlipboardActivity,
        val dialog: ActionSheet,
        val section: Section?,
        val ad: FeedItem,
        val contentView: View,
        val exitEvent: UsageEvent,
        val typeSelected: Ref<Boolean>
    ) : (AdReportReason) -> Unit {
        override fun invoke(reason: AdReportReason) {
            // Cancel closes the whole sheet, so the exit event records success 0 unless a reason
            // was confirmed earlier.
            MaterialAlertDialogBuilder(activity)
                .setTitleText(R.string.ad_reporting_confirm_alert_title)
                .setNegativeButton(
                    R.string.cancel_button
                ) { _, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(
                    R.string.flag_inappropriate
                ) { _, _ ->
                    reportAd(
                        activity,
                        section,
                        ad,
                        reason,
                        contentView
                    )
                    // Records the confirmed reason on the exit event before the sheet is
                    // dismissed, so the submitted event includes it.
                    exitEvent.set(
                        CommonEventData.method,
                        reason.name
                    )
                    // Set before dismiss because the dismiss listener reads this flag to fill in
                    // the success field.
                    typeSelected.value = true
                    dialog.dismiss()
                }
                .show()
        }
    }

    /**
     * Mutable box that lets a value be shared and changed across the handler and listener objects.
     */
    private class Ref<T>(var value: T)
}
