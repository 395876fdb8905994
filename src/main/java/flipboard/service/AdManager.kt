package flipboard.service

import android.net.Uri
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable

/**
 * The ad code that the video player calls around a video's preroll: the preroll's ad unit (the
 * debug override, else the section's Ad Manager unit) gives the ad tag, a VAST request to the ad
 * server (flint) that the player's ads loader plays; without a unit no preroll plays.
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
    fun requestPrerollInfo(section: Section, item: FeedItem): Observable<PrerollInfo> = Observable.fromCallable {
        val unitId = AdUnitOverrides.prerollUnitIdOverride ?: section.meta.adHints?.gamAdUnit?.unit_id
        if (unitId == null) {
            PrerollInfo(UsageEvent.PrerollReason.no_ad_unit)
        } else {
            PrerollInfo(UsageEvent.PrerollReason.eligible, Uri.parse(FlintOverrides.baseUrl).buildUpon().appendPath("vast")
                .appendQueryParameter("unit_id", unitId).appendQueryParameter("feed_id", section.sectionId)
                .appendQueryParameter("item_id", item.id).build())
        }
    }

    /** An event of the preroll that the player shows; [isLive] tells a live stream. */
    @JvmStatic
    fun onAdEvent(event: AdEvent, isLive: Boolean) {
        log.debug("preroll ad event %s (live: %s)", event.type, isLive)
    }
}
