/*
 * Sets up Open Measurement ad sessions for the app. initialize stores the partner identity,
 * activates the SDK and records whether activation worked, and it must run before any session is
 * created because the partner field is only set there. createWebViewSession wraps a WebView in an
 * HTML display session. createNativeSession builds a native or video session from the bundled
 * measurement script plus vendor verification scripts. The bundled script is read again from a raw
 * resource on each native session or HTML injection call, and getMusicVolumeRatio turns the music
 * stream volume into a ratio from 0 to 1.
 */
package flipboard.ads

import adsession.AdSession
import adsession.AdSessionConfiguration
import adsession.AdSessionContext
import adsession.CreativeType
import adsession.ImpressionType
import adsession.Owner
import adsession.Partner
import adsession.VerificationScriptResource
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import flipboard.core.R
import flipboard.model.VendorVerification
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import omid.Omid
import omid.ScriptInjector

object OmidAds {
    /**
     * Set only by initialize, so it stays false until then and also when Omid.isActive reports
     * that activation failed.
     */
    var isOmidActive = false
        private set
    private lateinit var partner: Partner
    /**
     * When true and a native session gets no vendor verifications, one fallback validation
     * verification is added.
     */
    private var useDefaultVerification = false
    /**
     * Error sink supplied to initialize; until then every call is ignored.
     */
    var logToServer: (error: Throwable, message: String?) -> Unit = { _, _ -> }
        private set

    /**
     * A volume or maximum of zero or less gives 0, and anything else is capped at 1: volume 7 of
     * max 15 gives about 0.467, and 20 of 15 gives 1.
     */
    private fun computeVolumeRatio(deviceVolume: Int, maxDeviceVolume: Int): Float {
        if (maxDeviceVolume <= 0 || deviceVolume <= 0) {
            return 0f
        }
        return minOf(deviceVolume.toFloat() / maxDeviceVolume, 1f)
    }

    /**
     * Reads the resource in a single read sized by available(). A read that returns -1 becomes an
     * empty string, and an IOException is logged and also gives an empty string.
     */
    private fun loadOmidScript(context: Context): String {
        try {
            context.resources.openRawResource(R.raw.omsdk_v1).use { raw ->
                val b = ByteArray(raw.available())
                val length = raw.read(b)
                return String(b, 0, length = maxOf(length, 0))
            }
        } catch (e: IOException) {
            Log.d("Omid", "Yikes, omid resource not found")
        }
        return ""
    }

    @JvmStatic
    fun getMusicVolumeRatio(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val deviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxDeviceVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return computeVolumeRatio(deviceVolume, maxDeviceVolume)
    }

    @JvmStatic
    fun initialize(
        application: Application,
        appVersion: String,
        useDefaultVerification: Boolean,
        logToServer: (error: Throwable, message: String?) -> Unit
    ) {
        // Must be set before either session builder runs, since reading the lateinit partner
        // earlier throws.
        partner = Partner.createPartner("Pagefold", appVersion)
        Omid.activate(application)
        isOmidActive = Omid.isActive()
        this.logToServer = logToServer
        if (!isOmidActive) {
            logToServer(RuntimeException("Can not activate Omid. Versions are incompatible"), null)
        }
        this.useDefaultVerification = useDefaultVerification
    }

    fun createWebViewSession(webView: WebView): AdSession {
        val adSessionContext = AdSessionConfiguration.createAdSessionConfiguration(
            CreativeType.HTML_DISPLAY,
            ImpressionType.VIEWABLE,
            Owner.NATIVE,
            null,
            false
        )
        val adSessionConfiguration = AdSessionContext.createHtmlAdSessionContext(
            partner,
            webView,
            null,
            ""
        )
        val adSession = AdSession.createAdSession(adSessionContext, adSessionConfiguration)
        adSession.registerAdView(webView)
        return adSession
    }

    /**
     * Building a URL below can throw MalformedURLException, which reaches the caller and no
     * session is returned.
     */
    @Throws(MalformedURLException::class)
    fun createNativeSession(
        nativeAdView: View?,
        context: Context,
        verifications: List<VendorVerification>,
        hasVideo: Boolean
    ): AdSession {
        // Video ads use the VIDEO creative type with native media ownership; display ads leave the
        // media owner null.
        val creativeContext = if (hasVideo) CreativeType.VIDEO else CreativeType.NATIVE_DISPLAY
        val videoOwner = if (hasVideo) Owner.NATIVE else null
        val adSessionContext = AdSessionConfiguration.createAdSessionConfiguration(
            creativeContext,
            ImpressionType.VIEWABLE,
            Owner.NATIVE,
            videoOwner,
            false
        )

        val omidScript = loadOmidScript(context)
        val vendorVerificationScripts = mutableListOf<VerificationScriptResource>()

        // Without any vendor verification, the validation script is used when enabled
        val defaultVerification =
            if (verifications.isEmpty() && useDefaultVerification) {
                listOf(
                    VendorVerification(
                        null,
                        "https://s3-us-west-2.amazonaws.com/omsdk-files/compliance-js/omid-validation-verification-script-v1-PAGEFOLD-03212022.js",
                        "iabtechlab.com-omid",
                        "iabtechlab-Pagefold"
                    )
                )
            } else {
                emptyList()
            }

        (verifications + defaultVerification).forEach { adServingVerification: VendorVerification ->
            adServingVerification.url?.let { strUrl ->
                if (URLUtil.isValidUrl(strUrl)) {
                    // Entries whose url is null or fails URLUtil.isValidUrl are skipped. Entries
                    // without parameters get a resource with no vendor key, and the rest carry
                    // vendorKey and parameters.
                    if (adServingVerification.verificationParameters == null) {
                        (VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL(strUrl)))
                    } else {
                        VerificationScriptResource.createVerificationScriptResourceWithParameters(
                            adServingVerification.vendorKey,
                            URL(strUrl),
                            adServingVerification.verificationParameters
                        )
                    }.also {
                        vendorVerificationScripts.add(it)
                    }
                }
            }
        }

        val adSessionConfiguration = AdSessionContext.createNativeAdSessionContext(
            partner,
            omidScript,
            vendorVerificationScripts,
            null,
            ""
        )

        // The native view is registered as the measured ad view and may be null.
        return AdSession.createAdSession(adSessionContext, adSessionConfiguration).apply {
            registerAdView(nativeAdView)
        }
    }

    /**
     * If the resource failed to load, an empty script is injected into the ad HTML.
     */
    fun injectOmidIntoHtml(context: Context, adHtml: String): String {
        val omidScript = loadOmidScript(context)

        return ScriptInjector.injectScriptContentIntoHtml(omidScript, adHtml)

    }
}
