/*
 * Declares the Retrofit calls to the Flint ad server: one GET for ad content by id and
 * form-encoded POSTs for section pages, metrics, impressions and clicks. Each call returns an
 * Observable of the parsed response, and Retrofit leaves out any Field or Query argument passed as
 * null.
 */
package flipboard.service

import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FlintApi {

    /**
     * The adFormat argument travels as the gateway query parameter; only id is required.
     */
    @GET("/ads/content/v1/url")
    fun fetchAdUrl(
            @Query("id") id: CharSequence,
            @Query("line_item_id") lineItemId: CharSequence?,
            @Query("filter") filter: CharSequence?,
            @Query("lang") lang: CharSequence?,
            @Query("gateway") adFormat: Int?,
    ): Observable<FeedItemStream>

    /**
     * Form fields go in the request body while lat, lon and eids go on the URL; a List field such
     * as ab_test is sent as one repeated field per entry, so an empty list sends none.
     */
    @FormUrlEncoded
    @POST("/query")
    fun fetchSectionPage(
            @Field("feed_id") sectionId: String,
            @Field("page_index") pageIndex: Int,
            @Field("ad_override") adOverride: String?,
            @Field("order_override") orderOverride: String?,
            @Field("impression_value") impressionValue: String?,
            @Field("impression_event") impressionEvent: String?,
            @Field("impression_timestamp") impressionTimestamp: Long?,
            @Field("pages_since_last_ad") pagesSinceLastAd: Int?,
            @Field("connection_type") connectionType: String?,
            @Field("root_topic") rootTopic: String?,
            @Field("refresh") refresh: Boolean?,
            @Field("autoplay_video") autoPlayVideo: String?,
            @Field("ab_test") abTests: List<String>,
            @Field("ngl") isNgl: Boolean?,
            @Field("ccpa_strings") ccpaStrings: String?,
            @Field("ad_formats") adFormats: String?,
            @Field("gdpr_strings") gdprStrings: String?,
            @Field("cust_params") customParameters: String?,
            @Query("lat") latitude: Double?,
            @Query("lon") longitude: Double?,
            @Query("eids") externalIds: String?,
    ): Observable<FlintObject>

    /**
     * Reports a metric with its duration and timestamp; the count and mode fields are optional.
     */
    @FormUrlEncoded
    @POST("/metric")
    fun postMetric(
            @Field("metric_value") metricValue: String,
            @Field("metric_duration") metricDuration: Long,
            @Field("metric_timestamp") metricTimestamp: Long,
            @Field("num_uniques_displayed") numUniquesDisplayed: Int?,
            @Field("num_engagements") numEngagements: Int?,
            @Field("expand_mode") expandMode: Int?,
            @Field("ab_test") abTests: List<String>,
    ): Observable<FlintObject>

    /**
     * Only reason is optional; the value, event and timestamp are always sent.
     */
    @FormUrlEncoded
    @POST("/impression")
    fun postImpression(
            @Field("impression_value") impressionValue: String,
            @Field("impression_event") impressionEvent: String,
            @Field("impression_timestamp") impressionTimestamp: Long,
            @Field("reason") reason: String?,
            @Field("ab_test") abTests: List<String>,
    ): Observable<FlintObject>

    /**
     * Sends a click value and timestamp together with the active A/B test list.
     */
    @FormUrlEncoded
    @POST("/click")
    fun postClick(
            @Field("click_value") clickValue: String,
            @Field("click_timestamp") clickTimestamp: Long,
            @Field("ab_test") abTests: List<String>,
    ): Observable<FlintObject>
}
