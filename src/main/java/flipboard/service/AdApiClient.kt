/*
 * Builds Retrofit clients over the shared OkHttp client and exposes static calls for section ad
 * requests, click, impression and metric reports, ad URL feeds and brand-safety keys. Each
 * Retrofit service is created lazily on first use. The briefing and ad-service variants add
 * interceptors in a fixed order: first device and identity query parameters, then the URL path is
 * logged. Callers pick a variant with a fromBriefing flag, which pickApi maps to a service.
 * Optional override handlers, when set, can return their own Observable before any network call.
 * The advertising id, its failure count and the override rotation index are mutable state shared
 * by all requests.
 */
package flipboard.service

import android.os.Bundle
import android.os.Build
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import torrilia.LayoutUtils
import torrilia.LocationHelper
import torrilia.VideoUrlResolver
import core.FlintObjectDescriber
import json.JsonUtil
import flipboard.consent.ConsentHelper
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import flipboard.util.FlipLog
import app.selmemex.SelmeMexEnvelopeManager
import ads.reporting.AdReporter.toQueryString
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import experiments.ExperimentsHelper
import extensions.nullIfEmpty
import util.CollectionUtil
import util.ScreenUtil
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

object AdApiClient {

    /**
     * Cached after the first successful lookup and reused for the life of the process; stays null
     * while lookups throw or return no info.
     */
    private var advertisingId: String? = null
    /**
     * Counts only lookups that threw; a null info result does not increment it, so that case is
     * retried on every request.
     */
    private var advertisingIdFailures = 0
    private var limitAdTracking = false
    /**
     * Position in the comma-separated ad override list; grows by one per requestAd call while an
     * override is set and is used modulo the list size.
     */
    private var overrideIndex = 0

    /** Supplies the briefing access token sent as "user_id" with briefing requests. */
    var briefingTokenProvider: (() -> String?)? = null
        private set

    /** Supplies the app version sent with briefing requests. */
    var appVersionProvider: (() -> String?)? = null
        private set

    /**
     * When set and returning non-null, requestAd returns its Observable instead of contacting the
     * server.
     */
    private var fallbackAdSupplier: (() -> Observable<FlintObject>?)? = null

    /**
     * Consulted by fetchAdWithEvent with the value and event; a null result falls through to the
     * network call.
     */
    private var overrideHandler: ((String, String) -> Observable<FlintObject>?)? = null

    /**
     * Consulted by fetchAd with the value alone; a non-null result replaces the network call.
     */
    private var singleOverrideHandler: ((String) -> Observable<FlintObject>?)? = null

    /**
     * Reports each request URL, without its query, to analytics and passes the request on
     * unmodified.
     */
    private val trackingInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val url = request.url
            // Added last in both interceptor chains, so it sees the URL after the other
            // interceptors rewrote it; the query is cleared before logging, so parameter values
            // such as ids are not passed to analytics.
            FlipboardManager.instance.analytics.logEvent("network_url", Bundle().apply { putString("url", url.newBuilder().query(null).build().toString()) })
            return chain.proceed(request)
        }
    }

    /** Adds device, locale and advertising id query parameters plus the User-Agent header. */
    private val commonHeadersInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val urlBuilder = chain.request().url.newBuilder()
            val localeString = Locale.getDefault().toString()
            urlBuilder.addQueryParameter("locale", localeString)
            val flipboardManager = FlipboardManager.instance
            val deviceName = flipboardManager.flapClient.getDeviceId()
            urlBuilder.addQueryParameter("device", deviceName)
            val modelName = flipboardManager.flapClient.getDeviceModel()
            urlBuilder.addQueryParameter("model", modelName)
            val udid = flipboardManager.udid
            urlBuilder.addQueryParameter("udid", udid)
            urlBuilder.addQueryParameter("os_version", Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT)
            // The advertising id lookup is retried on later requests, at most three failures.
            if (advertisingId == null && advertisingIdFailures < 3) {
                try {
                    // Blocking call made on the thread running the request. Each exception
                    // increments the failure count, so failures 0, 1 and 2 each allow another
                    // attempt, and at 3 lookups stop for good.
                    val advertisingClientInfo = AdvertisingIdClient.getAdvertisingIdInfo(flipboardManager.context)
                    if (advertisingClientInfo != null) {
                        advertisingId = advertisingClientInfo.id
                        limitAdTracking = advertisingClientInfo.isLimitAdTrackingEnabled
                    }
                } catch (e: Exception) {
                    if (FlipLog.main.isEnabled) {
                        Log.w(FlipLog.tag, "Play Services not available", e)
                    }
                    advertisingIdFailures++
                }
            }
            // Copied to a local so the smart cast holds; limit_ad_tracking is only sent when an id
            // is known.
            val localAdvertisingId = advertisingId
            if (localAdvertisingId != null) {
                if (!limitAdTracking) {
                    urlBuilder.addQueryParameter("advertising_id", localAdvertisingId)
                } else {
                    urlBuilder.addQueryParameter("advertising_id", UUID(0L, 0L).toString())
                }
                urlBuilder.addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
            }
            val url = urlBuilder.build()
            val requestBuilder = chain.request().newBuilder().url(url)
            // The header is only replaced when the user-agent pair has a first value; otherwise
            // the request keeps whatever User-Agent it already had.
            val userAgent = ScreenUtil.getUserAgentPair(FlipboardManager.instance.context).first
            if (userAgent != null) {
                val userAgentToFormat = LayoutUtils.formatAndroidUserAgent(userAgent)
                requestBuilder.header("User-Agent", userAgentToFormat)
            }
            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * Reads both providers on every request, so values set later are picked up; user_id and
     * app_version are omitted when a provider is unset or returns null.
     */
    private val briefingHeadersInterceptor by lazy {
        object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val urlBuilder = chain.request().url.newBuilder()
                urlBuilder.addQueryParameter("isFlipboardInstalled", "true")
                val userId = briefingTokenProvider?.invoke()
                if (userId != null) {
                    urlBuilder.addQueryParameter("user_id", userId)
                }
                urlBuilder.addQueryParameter("ver", "0.73")
                val version = appVersionProvider?.invoke()
                if (version != null) {
                    urlBuilder.addQueryParameter("app_version", version)
                }
                urlBuilder.addQueryParameter("user_id_type", "flipboard_briefing_access_token")
                val url = urlBuilder.build()
                return chain.proceed(chain.request().newBuilder().url(url).build())
            }
        }
    }

    /**
     * Sends the signed-in user's uid and the flap client's app version, both read per request, for
     * the non-briefing ad service.
     */
    private val userHeadersInterceptor by lazy {
        object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val urlBuilder = chain.request().url.newBuilder()
                val flipboardManager = FlipboardManager.instance
                urlBuilder.addQueryParameter("user_id", flipboardManager.user.uid)
                urlBuilder.addQueryParameter("ver", FlipboardManager.instance.flapClient.getAppVersion())
                val url = urlBuilder.build()
                return chain.proceed(chain.request().newBuilder().url(url).build())
            }
        }
    }

    /**
     * Works on a copy of the shared client's builder, so the shared client is unchanged. The added
     * interceptors run after any it already had, in the order common headers, briefing parameters,
     * tracking. The base URL is read from FlintOverrides once, on first use.
     */
    private val briefingApi: FlintApi by lazy {
        val flipboardNetworkClient = FlipboardManager.instance.httpManager.okHttpClient.newBuilder()
        val interceptors = flipboardNetworkClient.interceptors()
        interceptors.add(commonHeadersInterceptor)
        interceptors.add(briefingHeadersInterceptor)
        interceptors.add(trackingInterceptor)
        newClientBuilder(flipboardNetworkClient.build()).build().create(FlintApi::class.java)
    }

    /**
     * Same chain as briefingApi except that the user interceptor replaces the briefing one.
     */
    private val adServiceApi: FlintApi by lazy {
        val flipboardNetworkClient = FlipboardManager.instance.httpManager.okHttpClient.newBuilder()
        val interceptors = flipboardNetworkClient.interceptors()
        interceptors.add(commonHeadersInterceptor)
        interceptors.add(userHeadersInterceptor)
        interceptors.add(trackingInterceptor)
        newClientBuilder(flipboardNetworkClient.build()).build().create(FlintApi::class.java)
    }

    /**
     * None of the interceptors above are added here, and the base URL is fixed rather than taken
     * from FlintOverrides.baseUrl.
     */
    private val adApi: FlintApi by lazy {
        val flipboardNetworkClient = FlipboardManager.instance.httpManager.okHttpClient.newBuilder()
        newClientBuilder(flipboardNetworkClient.build(), "https://adapi.example/").build().create(FlintApi::class.java)
    }

    /**
     * Separate client with an on-disk cache in the app's brand-safety-cache directory; 10485760 is
     * the cache's maximum size in bytes.
     */
    private val brandSafetyClient: OkHttpClient by lazy {
        val flipboardNetworkClient = FlipboardManager.instance.httpManager.okHttpClient.newBuilder()
        val dir = FlipboardManager.instance.context.getDir("brand-safety-cache", 0)
        flipboardNetworkClient.cache(Cache(dir, 10485760L))
        flipboardNetworkClient.build()
    }

    // ---- Public API methods ----

    // -- Helper to pick the right Retrofit API service --

    private fun pickApi(useBriefingToken: Boolean): FlintApi {
        // True selects the briefing-token service and false the user-id service; each is created
        // the first time it is selected.
        return if (useBriefingToken) briefingApi else adServiceApi
    }

    @JvmStatic
    fun fetchAd(
        value: String,
        timestamp: Long,
        fromBriefing: Boolean
    ): Observable<FlintObject> {
        // A non-null result from the single-argument override wins; otherwise the click is posted
        // with the current experiment segments.
        val handler = singleOverrideHandler
        if (handler != null) {
            val result = handler.invoke(value)
            if (result != null) return result
        }
        val api = pickApi(fromBriefing)
        return api.postClick(value, timestamp, ExperimentsHelper.getSegments())
    }

    @JvmStatic
    fun fetchAdWithEvent(
        value: String,
        event: String,
        timestamp: Long,
        fromBriefing: Boolean,
        reason: String?
    ): Observable<FlintObject> {
        // Same override rule as fetchAd but keyed by value and event; reason may be null and is
        // passed through as is.
        val handler = overrideHandler
        if (handler != null) {
            val result = handler.invoke(value, event)
            if (result != null) return result
        }
        val api = pickApi(fromBriefing)
        return api.postImpression(value, event, timestamp, reason, ExperimentsHelper.getSegments())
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
    ): Observable<FlintObject> {
        // No override handler is consulted here, unlike fetchAd and fetchAdWithEvent.
        val api = pickApi(fromBriefing)
        return api.postMetric(
            metric,
            duration,
            timestamp,
            uniquesDisplayedCount,
            engagementCount,
            expandMode,
            ExperimentsHelper.getSegments()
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
        fromBriefing: Boolean,
        unitOrContainer: Boolean,
        ade: Map<String, Any>?,
        canPlaceVideo: Boolean = true,
        initObject: String? = null
    ): Observable<FlintObject> {
        // Read on each call, so a changed override takes effect on the next request.
        val adOverride = FlintOverrides.adOverride
        var overrideId: String? = null
        if (adOverride != null) {
            // Comma-separated overrides are used in rotation, one per request.
            val parts = adOverride.split(",")
            // With override "a,b,c" and overrideIndex 4, 4 % 3 is 1, so "b" is sent and the index
            // becomes 5.
            overrideId = parts[overrideIndex % parts.size]
            val log = AdLogger.log
            if (log.isEnabled) {
                Log.d(
                    if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                    "ad override: $overrideId"
                )
            }
            overrideIndex++
        }
        val orderOverride = FlintOverrides.orderOverride
        // Video is marked "never" when autoplay is unavailable or the caller forbids it; otherwise
        // the parameter is null.
        val videoConstraint = if (!VideoUrlResolver.canAutoplay() || !canPlaceVideo) "never" else null
        val connectionType = FlipboardManager.instance.networkManager.connectionType
        val ccpaString = ConsentHelper.getCcpaConsentString()
        val gdprString = ConsentHelper.getGdprConsentString()
        val location = LocationHelper.getLastKnownLocation()
        val lat = location?.latitude
        val location2 = LocationHelper.getLastKnownLocation()
        val lon = location2?.longitude
        val handler = overrideHandler
        if (handler != null && naArgumentOverride != null && fwaArgumentOverride != null && widthDp != null) {
            handler.invoke(naArgumentOverride, fwaArgumentOverride)
        }
        // Checked before any network work; a non-null result is returned directly, skipping the
        // envelope lookup and the received-ad logging.
        val fallback = fallbackAdSupplier
        if (fallback != null) {
            val result = fallback.invoke()
            if (result != null) return result
        }
        // Issues one section-page request per envelope id emitted; an empty id sends a null
        // dvnEjson, otherwise the id is prefixed by a fixed domain and a comma.
        return SelmeMexEnvelopeManager.observeEnvelopeId()
            .flatMap { envelopeId: String ->
                val api = pickApi(fromBriefing)
                val envelopeIdSection = envelopeId.nullIfEmpty()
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
                    connectionType,
                    requestedObjectView,
                    stepMode,
                    videoConstraint,
                    ExperimentsHelper.getSegments(),
                    unitOrContainer,
                    ccpaString,
                    initObject,
                    gdprString,
                    ade?.toQueryString(),
                    lat,
                    lon,
                    dvnEjson
                )
            }
            .doOnNext { FlintObjectLogger.logAdReceived(it) }
    }

    // ---- Retrofit builder helpers ----

    private fun newClientBuilder(httpClient: OkHttpClient, serverBaseUrl: String? = null): Retrofit.Builder {
        val builder = Retrofit.Builder()
        builder.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        builder.client(httpClient)
        // Without an explicit base, the override setting's URL is used.
        val base = serverBaseUrl ?: FlintOverrides.baseUrl
        val adjusted = if (!base.endsWith("/")) "$base/" else base
        builder.baseUrl(adjusted)
        // Responses are parsed with the app's shared Gson instance.
        builder.addConverterFactory(GsonConverterFactory.create(JsonUtil.getGson()))
        return builder
    }

    @JvmStatic
    fun fetchFeedItemStream(
        id: CharSequence,
        lineItemId: CharSequence?,
        filter: CharSequence?,
        lang: CharSequence?,
        gateway: Int = 0
    ): Observable<FeedItemStream> {
        // The default gateway of 0 applies only to Kotlin callers, since no overloads are
        // generated for Java, which must pass all five arguments.
        return adApi.fetchAdUrl(id, lineItemId, filter, lang, gateway)
    }

    fun fetchBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> {
        // Brand safety responses are cached for up to 30 days.
        val cacheControl = CacheControl.Builder().maxStale(30, TimeUnit.DAYS).build()
        // The call is created here but executed only inside the mapper when the Observable runs;
        // maxStale lets the cache answer with a stale entry instead of going to the network.
        val request = Request.Builder().cacheControl(cacheControl).url(url).build()
        return CollectionUtil.subscribeOnIo(Observable.just(brandSafetyClient.newCall(request)))
            .map(BrandSafetyKeysMapper)
    }

    private object BrandSafetyKeysMapper : Function<Call, BrandSafetyKeys> {
        override fun apply(call: Call): BrandSafetyKeys {
            // Synchronous execute, so it runs on whichever thread the map runs on; an I/O failure
            // becomes an error on the Observable, and use closes the response even when parsing
            // throws.
            val response = call.execute()
            response.use {
                val body = response.body
                // If fromJson gives null, an empty BrandSafetyKeys is returned instead of an
                // error.
                val keys = JsonUtil.fromJson(body?.string(), BrandSafetyKeys::class.java) ?: BrandSafetyKeys()
                return keys
            }
        }
    }

    // ---- Inner objects / helpers ----

    private object FlintObjectLogger {
        fun logAdReceived(flintObject: FlintObject) {
            val instance = FlipboardManager.instance
            val userId = instance.user.uid
            // Only users listed in the config's debugUsers get the description built and logged.
            if (ConfigManager.getConfig().debugUsers.contains(userId)) {
                val description = FlintObjectDescriber.describe(flintObject)
                if (description != null) {
                    AdLogger.log.info("Flint Ad Received - %s", description)
                }
            }
        }
    }
}
