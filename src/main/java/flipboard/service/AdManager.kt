package flipboard.service

import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable

/**
 * The ad code that the video player calls around a video's preroll. No preroll ad source is in
 * the build yet, so a preroll request answers without an ad tag: no ad unit is set up for it.
 */
object AdManager {
    private val log = FlipLog.create("ad_manager")

    /** Whether a preroll was asked for the video now loading. */
    @JvmStatic
    var isPrerollRequested = false
        private set

    /** Forgets the last video's preroll, before the next video loads. */
    @JvmStatic
    fun resetPrerollState() {
        isPrerollRequested = false
    }

    @JvmStatic
    fun onPrerollRequested() {
        isPrerollRequested = true
    }

    /** Whether a preroll plays before [item] of [section], and the ad tag it plays from. */
    @JvmStatic
    fun requestPrerollInfo(section: Section, item: FeedItem): Observable<PrerollInfo> =
        Observable.fromCallable { PrerollInfo(UsageEvent.PrerollReason.no_ad_unit) }

    /** An event of the preroll that the player shows; [isLive] tells a live stream. */
    @JvmStatic
    fun onAdEvent(event: AdEvent, isLive: Boolean) {
        log.debug("preroll ad event %s (live: %s)", event.type, isLive)
    }
}
