package flipboard.service

import android.os.Build
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import common.BaseContentFragment
import torrilia.LayoutUtils
import torrilia.VideoUrlResolver
import core.FlintObjectDescriber
import core.JsonUtil
import flipboard.consent.ConsentHelper
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import flipboard.util.FlipLog
import app.selmemex.SelmeMexEnvelopeManager
import ads.reporting.AdReporter
import targeting.AdSegments
import toolbox.CollectionUtil
import toolbox.ScreenUtil
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The advertising id state below lives in object fields, so one successful lookup is reused by
 * every later request.
 */
object AdApiClient {

    /**
     * Stays null until a lookup returns info; once set, it is never looked up again.
     */
    private var advertisingId: String? = null
    /**
     * Counts only lookups that throw. A null info result is not counted, so that case is retried
     * on every request.
     */
    private var advertisingIdFailures = 0
    private var limitAdTracking = false
    /**
     * Grows by one for each requestAd call while an ad override is set. Its remainder by the list
     * size picks the entry.
     */
    private var overrideIndex = 0

    /** Supplies the briefing access token sent as "user_id" with briefing requests. */
    var briefingTokenProvider: (() -> String?)? = null
        private set

    /** Supplies the app version sent with briefing requests. */
    var appVersionProvider: (() -> String?)? = null
        private set

    /**
     * When set and returning non-null, requestAd returns that result before any envelope id is
     * awaited.
     */
    private var fallbackAdSupplier: (() -> jm.l_2<FlintObject>?)? = null

    /**
     * fetchAdWithEvent checks this first; a non-null result replaces the impression request.
     */
    private var overrideHandler: ((String, String) -> jm.l_2<FlintObject>?)? = null

    /**
     * fetchAd checks this first; a non-null result replaces the click request.
     */
    private var singleOverrideHandler: ((String) -> jm.l_2<FlintObject>?)? = null

    /**
     * Reports each request URL to analytics and passes the request on unmodified.
     */
    private val trackingInterceptor = object : nr.w_2 {
        override fun a(chain: nr.w_2.a_2): nr.d0_2 {
            val request = chain.l()
            val url = request.k()
            val flipboardManager = FlipboardManager.instance()
            flipboardManager.analytics().trackNetworkUrl(url.toString())
            return chain.a(request)
        }
    }

    /** Adds device, locale and advertising id query parameters plus the User-Agent header. */
    private val commonHeadersInterceptor = object : nr.w_2 {
        override fun a(chain: nr.w_2.a_2): nr.d0_2 {
            val urlBuilder = chain.l().k().k()
            val localeString = Locale.getDefault().toString()
            urlBuilder.e("locale", localeString)
            val flipboardManager = FlipboardManager.instance()
            val deviceInfo = flipboardManager.deviceInfo()
            val deviceName = deviceInfo.deviceName()
            urlBuilder.e("device", deviceName)
            val modelName = flipboardManager.deviceInfo().modelName()
            urlBuilder.e("model", modelName)
            val udid = flipboardManager.udid()
            urlBuilder.e("udid", udid)
            urlBuilder.e("os_version", Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT)
            // The advertising id lookup is retried on later requests, at most three failures.
            if (advertisingId == null && advertisingIdFailures < 3) {
                try {
                    val advertisingClientInfo = AdvertisingIdClient.getAdvertisingIdInfo(flipboardManager.context())
                    if (advertisingClientInfo != null) {
                        advertisingId = advertisingClientInfo.id
                        limitAdTracking = advertisingClientInfo.isLimitAdTrackingEnabled
                    }
                } catch (e: Exception) {
                    if (FlipLog.debug.isEnabled()) {
                        Log.w(FlipLog.tag(), "Play Services not available", e)
                    }
                    advertisingIdFailures++
                }
            }
            // Copied to a local so the null check and the uses below see the same value.
            val localAdvertisingId = advertisingId
            if (localAdvertisingId != null) {
                if (!limitAdTracking) {
                    urlBuilder.e("advertising_id", localAdvertisingId)
                } else {
                    // With limit ad tracking on, the real id is withheld and the fixed zero UUID
                    // string stands in for advertising_id.
                    urlBuilder.e("advertising_id", UUID(0L, 0L).toString())
                }
                // Both advertising parameters are skipped while no id is known.
                urlBuilder.e("limit_ad_tracking", limitAdTracking.toString())
            }
            val url = urlBuilder.f()
            val requestBuilder = chain.l().i().s(url)
            val userAgent = ScreenUtil.getUserAgentPair(FlipboardManager.instance().application()).first
            // With no user agent available, the User-Agent header is left as it came.
            if (userAgent != null) {
                val userAgentToFormat = LayoutUtils.formatFlipboardAndroidUserAgent(userAgent)
                requestBuilder.g("User-Agent", userAgentToFormat)
            }
            return chain.a(requestBuilder.b())
        }
    }

    private val briefingHeadersInterceptor by lazy {
        object : nr.w_2 {
            override fun a(chain: nr.w_2.a_2): nr.d0_2 {
                val urlBuilder = chain.l().k().k()
                urlBuilder.e("isFlipboardInstalled", "true")
                // Without a token, user_id is omitted, but user_id_type is still added below.
                val userId = briefingTokenProvider?.invoke()
                if (userId != null) {
                    urlBuilder.e("user_id", userId)
                }
                // This is a fixed value, while userHeadersInterceptor uses the app version for
                // "ver".
                urlBuilder.e("ver", "0.73")
                val version = appVersionProvider?.invoke()
                if (version != null) {
                    urlBuilder.e("app_version", version)
                }
                urlBuilder.e("user_id_type", "flipboard_briefing_access_token")
                val url = urlBuilder.f()
                return chain.a(chain.l().i().s(url).b())
            }
        }
    }

    private val userHeadersInterceptor by lazy {
        object : nr.w_2 {
            override fun a(chain: nr.w_2.a_2): nr.d0_2 {
                val urlBuilder = chain.l().k().k()
                val flipboardManager = FlipboardManager.instance()
                // Read on every request, so a change of signed-in user applies to later requests.
                urlBuilder.e("user_id", flipboardManager.user().userId)
                urlBuilder.e("ver", FlipboardManager.instance().deviceInfo().appVersion())
                val url = urlBuilder.f()
                return chain.a(chain.l().i().s(url).b())
            }
        }
    }

    /**
     * These interceptor lists differ only in the middle entry. Here it holds the briefing
     * parameters, and in adServiceApi the user parameters.
     */
    private val briefingApi: FlintApi by lazy {
        val flipboardNetworkClient = FlipboardManager.instance().appConfig().network().E()
        val interceptors = flipboardNetworkClient.L()
        interceptors.add(commonHeadersInterceptor)
        interceptors.add(briefingHeadersInterceptor)
        interceptors.add(trackingInterceptor)
        newClientBuilder(flipboardNetworkClient.b()).e().b(FlintApi::class.java)
    }

    private val adServiceApi: FlintApi by lazy {
        val flipboardNetworkClient = FlipboardManager.instance().appConfig().network().E()
        val interceptors = flipboardNetworkClient.L()
        interceptors.add(commonHeadersInterceptor)
        interceptors.add(userHeadersInterceptor)
        interceptors.add(trackingInterceptor)
        newClientBuilder(flipboardNetworkClient.b()).e().b(FlintApi::class.java)
    }

    /**
     * None of the interceptors above are added here, and the base URL is fixed rather than taken
     * from FeatureFlags.baseUrl().
     */
    private val adApi: FlintApi by lazy {
        val flipboardNetworkClient = FlipboardManager.instance().appConfig().network().E()
        newClientBuilder(flipboardNetworkClient.b(), "https://adapi.example/").e().b(FlintApi::class.java)
    }

    /**
     * 10485760 bytes is a 10 MiB disk cache in the app-private "brand-safety-cache" directory.
     */
    private val brandSafetyClient: nr.z_2 by lazy {
        val flipboardNetworkClient = FlipboardManager.instance().appConfig().network().E()
        val dir = FlipboardManager.instance().application().getDir("brand-safety-cache", 0)
        flipboardNetworkClient.c(nr.c_2(dir, 10485760L))
        flipboardNetworkClient.b()
    }

    // ---- Public API methods ----

    // -- Helper to pick the right Retrofit API service --

    private fun pickApi(useBriefingToken: Boolean): FlintApi {
        // True selects the briefing-token service; false selects the signed-in user's service.
        return if (useBriefingToken) briefingApi else adServiceApi
    }

    @JvmStatic
    fun fetchAd(
        value: String,
        timestamp: Long,
        fromBriefing: Boolean
    ): jm.l_2<FlintObject> {
        val handler = singleOverrideHandler
        if (handler != null) {
            val result = handler.invoke(value)
            if (result != null) return result
        }
        val api = pickApi(fromBriefing)
        return api.postClick(value, timestamp, AdSegments.segments())
    }

    @JvmStatic
    fun fetchAdWithEvent(
        value: String,
        event: String,
        timestamp: Long,
        fromBriefing: Boolean,
        reason: String?
    ): jm.l_2<FlintObject> {
        val handler = overrideHandler
        if (handler != null) {
            val result = handler.invoke(value, event)
            if (result != null) return result
        }
        val api = pickApi(fromBriefing)
        return api.postImpression(value, event, timestamp, reason, AdSegments.segments())
    }

    /**
     * Forwards to postMetric on the appropriate Retrofit service.
     */
    @JvmStatic
    fun reportMetric(
        metric: String,
        duration: Long,
        timestamp: Long,
        uniquesDisplayedCount: Int?,
        engagementCount: Int?,
        expandMode: Int?,
        fromBriefing: Boolean
    ): jm.l_2<FlintObject> {
        val api = pickApi(fromBriefing)
        return api.postMetric(
            metric,
            duration,
            timestamp,
            uniquesDisplayedCount,
            engagementCount,
            expandMode,
            AdSegments.segments()
        )
    }

    /**
     * Fires the actual ad request for a section page.
     */
    @JvmStatic
    fun requestAd(
        sectionId: String,
        availableSpaceBucket: Int,
        naArgumentOverride: String?,
        fwaArgumentOverride: String?,
        widthDp: Long?,
        heightDp: Int?,
        requestedObjectView: String?,
        stepMode: Boolean?,
        enforceUserIdentity: Boolean,
        unitOrContainer: Boolean,
        ade: Map<String, Any>?,
        canPlaceVideo: Boolean = true,
        initObject: String? = null
    ): jm.l_2<FlintObject> {
        val adOverride = FeatureFlags.adOverride()
        var overrideId: String? = null
        if (adOverride != null) {
            // Comma-separated overrides are used in rotation, one per request.
            val parts = adOverride.split(",")
            // With an override of "a,b,c", successive requests use a, b, c, a, and so on.
            overrideId = parts[overrideIndex % parts.size]
            val log = AdLogger.log
            if (log.isEnabled()) {
                Log.d(
                    if (log == FlipLog.debug) FlipLog.tag() else FlipLog.tag() + ": " + log.name,
                    "ad override: $overrideId"
                )
            }
            overrideIndex++
        }
        val orderOverride = FeatureFlags.orderOverride()
        // "never" rules out video when the resolver is off or the caller forbids it. Otherwise
        // null sets no constraint.
        val videoConstraint = if (!VideoUrlResolver.isEnabled() || !canPlaceVideo) "never" else null
        val region = FlipboardManager.instance().appConfig().region()
        val ccpaString = ConsentHelper.getCcpaConsentString()
        val gdprString = ConsentHelper.getGdprConsentString()
        val location = BaseContentFragment.currentLocation()
        val lat = location?.latitude
        val location2 = BaseContentFragment.currentLocation()
        val lon = location2?.longitude
        val handler = overrideHandler
        // The handler runs only when all three of these values are non-null.
        if (handler != null && naArgumentOverride != null && fwaArgumentOverride != null && widthDp != null) {
            handler.invoke(naArgumentOverride, fwaArgumentOverride)
        }
        // Checked after the override handler, so both run even when this returns early.
        val fallback = fallbackAdSupplier
        if (fallback != null) {
            val result = fallback.invoke()
            if (result != null) return result
        }
        // Everything above is read before the envelope id arrives, so consent, region and location
        // reflect the time of the call.
        return SelmeMexEnvelopeManager.observeEnvelopeId()
            .P { envelopeId: String ->
                val api = pickApi(enforceUserIdentity)
                val envelopeIdSection = CollectionUtil.envelopeIdSection(envelopeId)
                // A null section leaves dvnEjson null. Otherwise the section follows a fixed
                // domain prefix and a comma.
                val dvnEjson = envelopeIdSection?.let { "selmemex.com,$it" }
                api.fetchSectionPage(
                    sectionId,
                    availableSpaceBucket,
                    overrideId,
                    orderOverride,
                    naArgumentOverride,
                    fwaArgumentOverride,
                    widthDp,
                    heightDp,
                    region,
                    requestedObjectView,
                    stepMode,
                    videoConstraint,
                    AdSegments.segments(),
                    unitOrContainer,
                    ccpaString,
                    initObject,
                    gdprString,
                    ade?.let { AdReporter.toQueryString(it) },
                    lat,
                    lon,
                    dvnEjson
                )
            }
            .F { FlintObjectLogger.logAdReceived(it) }
    }

    // ---- Retrofit builder helpers ----

    private fun newClientBuilder(httpClient: nr.z_2, serverBaseUrl: String? = null): fs.e0_2.b_2 {
        val builder = fs.e0_2.b_2()
        builder.a(gs.h_2.d())
        builder.g(httpClient)
        // Without an explicit base, the feature-flag URL is used.
        val base = serverBaseUrl ?: FeatureFlags.baseUrl()
        // A base such as "x/api" becomes "x/api/", so relative endpoint paths resolve under it.
        val adjusted = if (!base.endsWith("/")) "$base/" else base
        builder.c(adjusted)
        builder.b(hs.a_2.g(JsonUtil.gson()))
        return builder
    }

    @JvmStatic
    fun fetchFeedItemStream(
        id: CharSequence,
        lineItemId: CharSequence?,
        filter: CharSequence?,
        lang: CharSequence?,
        gateway: Int = 0
    ): jm.l_2<FeedItemStream> {
        return adApi.fetchAdUrl(id, lineItemId, filter, lang, gateway)
    }

    fun fetchBrandSafetyKeys(url: String): jm.l_2<BrandSafetyKeys> {
        // Brand safety responses are cached for up to 30 days.
        val cacheControl = nr.d_2.a_2().c(30, TimeUnit.DAYS).a()
        val request = nr.b0_2.a_2().c(cacheControl).r(url).b()
        return CollectionUtil.wrapObservable(jm.l_2.e0(brandSafetyClient.a(request)))
            .f0(BrandSafetyKeysMapper)
    }

    private object BrandSafetyKeysMapper : mm.f_2<nr.e_2, BrandSafetyKeys> {
        override fun apply(call: nr.e_2): BrandSafetyKeys {
            val response = call.k()
            // The response is closed after the body is read, even when parsing throws.
            response.use {
                val body = response.b()
                // A null parse result becomes an empty BrandSafetyKeys, so the mapper always
                // returns a value.
                val keys = JsonUtil.fromString(body?.b(), BrandSafetyKeys::class.java) ?: BrandSafetyKeys()
                return keys
            }
        }
    }

    // ---- Inner objects / helpers ----

    private object FlintObjectLogger {
        fun logAdReceived(flintObject: FlintObject) {
            val instance = FlipboardManager.instance()
            val userId = instance.user().userId
            // Only users in the debug list get this log entry.
            if (ConfigProvider.get().getDebugUsers().contains(userId)) {
                val description = FlintObjectDescriber.describe(flintObject)
                if (description != null) {
                    com.google.firebase.crashlytics.a_2.a().c("Flint Ad Received - $description")
                }
            }
        }
    }
}
