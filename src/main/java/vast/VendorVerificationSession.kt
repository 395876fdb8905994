package vast

import adquery.ImpressionTracker
import adsession.AdEvents
import adsession.AdSession
import adsession.MediaEvents
import android.content.Context
import android.view.View
import android.webkit.WebView
import flipboard.ads.OmidAds
import flipboard.app.ErrorReporter
import flipboard.model.VendorVerification
import java.net.MalformedURLException

/**
 * The Open Measurement session of one ad, through which its verification vendors measure it: its
 * impression and, for a video ad, its playback.
 */
class VendorVerificationSession private constructor(private val session: AdSession) : ImpressionTracker {
    private val adEvents = AdEvents.createAdEvents(session)
    private val mediaEvents = MediaEvents.createMediaEvents(session)

    fun start() = session.start()

    fun stop() = session.finish()

    override fun onImpression() = adEvents.impressionOccurred()

    fun setPlaying(playing: Boolean) = if (playing) mediaEvents.resume() else mediaEvents.pause()

    fun onStart(duration: Float, volume: Float) = mediaEvents.start(duration, volume)

    fun onFirstQuartile() = mediaEvents.firstQuartile()

    fun onMidpoint() = mediaEvents.midpoint()

    fun onThirdQuartile() = mediaEvents.thirdQuartile()

    fun onComplete() = mediaEvents.complete()

    fun onFullscreen() = mediaEvents.fullscreen()

    companion object {
        /** A started session of a native (video) ad in [view]; null when a script URL is bad. */
        @JvmStatic
        fun create(view: View, context: Context, verifications: List<VendorVerification>): VendorVerificationSession? = try {
            VendorVerificationSession(OmidAds.createNativeSession(view, context, verifications, true)).apply { start() }
        } catch (e: MalformedURLException) {
            ErrorReporter.report(e, "bad verification script URL")
            null
        }

        /** A session of an HTML ad in [webView], started with [start] once it is seen. */
        @JvmStatic
        fun forWebView(webView: WebView): VendorVerificationSession = VendorVerificationSession(OmidAds.createWebViewSession(webView))
    }
}
