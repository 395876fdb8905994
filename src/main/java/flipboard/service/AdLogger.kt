package flipboard.service

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import extensions.subscribeOnIo
import flipboard.gui.Floater
import flipboard.model.Ad
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import rxutil.LoggingSingleObserver
import java.io.IOException

/**
 * Reports what happens to the ad server's ads: impressions, clicks and metrics go to the ad server
 * ([AdApiClient]), and each ad's own tracking URLs are requested.
 */
object AdLogger {
    @JvmField
    val log = FlipLog.create("ads")

    /** What an impression reports: the ad was shown, or it was never placed. */
    enum class Event { IMPRESSION, UNPLACED }

    /** An ad on its way into a feed, with the view that shows it once built. */
    class AdHolder(val ad: Ad) {
        var view: Floater<*>? = null
        var mraidView: View? = null
        /** The ad server's ad that replaces this one when brand safety drops it. */
        var backupAd: Ad? = null

        init {
            ad.item?.let {
                it.adHolder = this
                it.flintAd = ad
            }
        }
    }

    /**
     * How many items go between ads for the ad slot [adCount] (counted from 0): the config's list
     * for the layout, whose last value repeats.
     */
    @JvmStatic
    fun adPacing(sectionId: String, adCount: Int, isNgl: Boolean): Int {
        val config = ConfigManager.getConfig()
        val pacing = if (isNgl) config.adPacingNGL else config.adPacing
        return pacing.getOrElse(adCount) { pacing.lastOrNull() ?: 0 }
    }

    /** Requests each tracking URL. */
    @JvmStatic
    fun fire(urls: List<String>) {
        for (url in urls) {
            val request = try {
                Request.Builder().url(url).build()
            } catch (e: IllegalArgumentException) {
                log.error("bad tracking url %s", url)
                continue
            }
            FlipboardManager.instance.httpManager.okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w(FlipLog.tag, "ad tracking failed: $url", e)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.close()
                }
            })
        }
    }

    /**
     * Reports the impression of [ad] to the ad server as [event], once; a shown ad also requests
     * its impression tracking URLs.
     */
    @JvmStatic
    fun fireTrackingUrls(impressionValue: String?, event: Event, urls: List<String>?, fromBriefing: Boolean, ad: Ad, view: View?) {
        ad.impressionLogged = true
        if (impressionValue != null) {
            send(AdApiClient.fetchAdWithEvent(impressionValue, event.name.lowercase(), System.currentTimeMillis(), fromBriefing, ad.impressionReason))
        }
        if (event == Event.IMPRESSION && urls != null) {
            fire(urls)
        }
    }

    /** Reports a click on an ad to the ad server and requests the ad's click tracking URLs. */
    @JvmStatic
    fun trackClick(clickValue: String?, urls: List<String>?, ad: Ad?, fromBriefing: Boolean) {
        if (clickValue != null) {
            send(AdApiClient.fetchAd(clickValue, System.currentTimeMillis(), fromBriefing))
        }
        urls?.let { fire(it) }
    }

    /** Notes that the page [url] of an item reached through [ad] was opened; nothing without an ad. */
    @JvmStatic
    fun trackUrl(url: String, ad: Ad?, immediately: Boolean, fromBriefing: Boolean) {
        if (ad != null) log.info("ad %s opened %s", ad.ad_id, url)
    }

    /** Opens an ad's click-through URL (the first of [urls]) in the browser. */
    @JvmStatic
    fun logClickThrough(activity: Activity, clickValue: String?, ad: Ad?, urls: List<String>?) {
        val url = urls?.firstOrNull() ?: return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            log.error("no browser for %s", url)
        }
    }

    /** Posts one of an ad's metric values (see [flipboard.model.AdMetricValues]) to the ad server. */
    @JvmStatic
    fun logTrackingEvent(metricValue: String?, ad: Ad?, immediately: Boolean, fromBriefing: Boolean) {
        logViewed(metricValue ?: return, 0, null, null, fromBriefing)
    }

    /** Posts a metric with how long it lasted ([duration]), and the counts it comes with. */
    @JvmStatic
    fun logViewed(metricValue: String, duration: Long, uniquesDisplayedCount: Int?, engagementCount: Int?, fromBriefing: Boolean) {
        send(AdApiClient.reportMetric(metricValue, duration, System.currentTimeMillis(), uniquesDisplayedCount, engagementCount, null, fromBriefing))
    }

    /** A video ad's quartile, as one of its metric values. */
    @JvmStatic
    fun logQuartileEvent(metricValue: String?, ad: Ad?, immediately: Boolean, isFlip: Boolean, fromBriefing: Boolean) {
        logTrackingEvent(metricValue, ad, immediately, fromBriefing)
    }

    /** A video ad has played [playbackTick] seconds. */
    @JvmStatic
    fun logPlaybackTick(metricValue: String, playbackTick: Long, ad: Ad?, immediately: Boolean, isClick: Boolean, fromBriefing: Boolean) {
        logViewed(metricValue, playbackTick, null, null, fromBriefing)
    }

    private fun <T : Any> send(request: Observable<T>) {
        request.subscribeOnIo().subscribe(LoggingSingleObserver<T>())
    }
}
