/*
 * Builds a Retrofit service and a plain OkHttp client that stamp every request with app, device,
 * locale and user parameters, and wraps the service's endpoints in RxJava pipelines for boards,
 * feeds, search, commentary, short links, likes, flags, user state and logins. Both the service
 * and the client are built lazily on first use from the shared http manager's client, with the
 * header interceptor first and the user id interceptor second. The reset-user interceptor is added
 * only to the service, and only when config enables it. Many public methods subscribe on IO,
 * reshape the response through small private function objects, and apply side effects such as
 * saving section meta, setting commentary or reverting a like. The share methods also hop to the
 * main thread and bind to an activity's lifecycle.
 */
package flipboard.service

import android.os.Build
import android.os.Bundle
import androidx.collection.ArrayMap
import com.google.gson.reflect.TypeToken
import dialogs.AlertDialogFragment
import experiments.NglExperiment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.CommunityListResult
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.SearchResultStream
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsResponse
import flipboard.model.UserState
import flipboard.model.UserInfo
import flipboard.model.ConfigService
import flipboard.model.SectionListResult
import rxutil.LoggingSingleObserver
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenSectionResponse
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.app.ErrorReporter
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.schedulers.Schedulers
import json.JsonStreams
import json.JsonUtil
import app.di.LocaleManager
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rxutil.ListToObservableMapper
import tracing.TracingConfig
import usage.ItemTracker
import torrilia.LayoutUtils
import util.CollectionUtil
import util.ScreenUtil
import util.StringFormatter
import util.UrlUtil
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class FlapApiClient {

    /**
     * Joins prefix, manufacturer, model and SDK level with dashes, so prefix P, manufacturer M,
     * model X1 and SDK 34 give "P-M-X1-34". It is computed once per instance and sent as the
     * "device" parameter by the header interceptor.
     */
    private val lazyDeviceId by lazy {
        StringFormatter.format(
            "%s-%s-%s-%s",
            FlipboardManager.instance.devicePrefix, android.os.Build.MANUFACTURER,
            android.os.Build.MODEL,
            android.os.Build.VERSION.SDK_INT)
    }

    private val lazyDeviceModel by lazy {
        StringFormatter.format("%s-%s", Build.MANUFACTURER, Build.MODEL)
    }

    /**
     * Keeps only the text before the first space and appends the version code, so "4.3.2 beta"
     * with code 1234 gives "4.3.2.1234". With no space, or a space at index 0, the whole string is
     * kept, because the check is firstSpace > 0.
     */
    private val lazyAppVersion by lazy {
        val version = FlipboardManager.instance.appVersion
        val firstSpace = version.indexOf(' ')
        val number = if (firstSpace > 0) version.substring(0, firstSpace) else version
        "$number.${FlipboardManager.instance.versionCode}"
    }

    // Adds the common query parameters and the user agent to each request.
    private val headerInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val httpUrl = chain.request().url
            val app = if (FlipboardManager.instance.isBriefingPlus) "briefingplus" else "flipboard"

            val newUrlBuilder = httpUrl.newBuilder()
            // addQueryParameter appends rather than replaces. A request that already carries ver
            // or device therefore ends up with both copies.
            newUrlBuilder.addQueryParameter("ver", getAppVersion())
            newUrlBuilder.addQueryParameter("device", getDeviceId())
            // locale and lang are added only when the request has none, so an endpoint that passes
            // its own value keeps it.
            if (httpUrl.queryParameter("locale") == null) {
                newUrlBuilder.addQueryParameter("locale", LocaleManager.getCurrentLocale())
            }
            if (httpUrl.queryParameter("lang") == null) {
                newUrlBuilder.addQueryParameter("lang", Locale.getDefault().language)
            }
            newUrlBuilder.addQueryParameter("locale_cg", FilterConverter.getContentGuideLocale())
            // Screen size is formatted to one decimal, so 5.97 inches is sent as "6.0".
            newUrlBuilder.addQueryParameter("screensize", StringFormatter.format("%.1f", FlipboardManager.instance.screenSizeInches))
            newUrlBuilder.addQueryParameter("app", app)
            if (NglExperiment.isEnabled()) {
                newUrlBuilder.addQueryParameter("variant", "ngl")
            }

            val newUrl = newUrlBuilder.build()

            val builder = chain.request().newBuilder().url(newUrl)
            // User-Agent is replaced only when the pair's first element is non-null; otherwise the
            // client's default stays.
            ScreenUtil.getUserAgentPair(FlipboardManager.instance.context).first?.let {
                val userAgent = LayoutUtils.formatAndroidUserAgent(it)
                builder.header("User-Agent", userAgent)
            }
            return chain.proceed(builder.build())
        }
    }

    private val userIdInterceptor = UserIdInterceptor()

    private val resetUserInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // Proceeds first, so the reset check sees the server's answer for every request on the
            // service.
            val response = chain.proceed(chain.request())

            if (response.body != null) {
                try {
                    // peekBody copies at most 5000 bytes without consuming the body, so the
                    // Retrofit converter still reads the full response. Any parse failure, such as
                    // a first entry cut off by the limit, is swallowed so the call is never failed
                    // by this check.
                    handleResetUser(response.peekBody(5000))
                } catch (ignore: Exception) {
                }
            }
            return response
        }
    }

    /**
     * Both interceptors are inserted at index 0 and the header one goes in last, so the order is
     * header, then user id, then the base client's own interceptors. This client never gets the
     * reset-user interceptor.
     */
    private val lazyApiClient by lazy {
        val builder = FlipboardManager.instance.httpManager.okHttpClient.newBuilder()
        builder.interceptors().add(0, userIdInterceptor)
        builder.interceptors().add(0, headerInterceptor)
        builder.build()
    }

    private val lazyFlapService by lazy {
        val builder = FlipboardManager.instance.httpManager.okHttpClient.newBuilder()
        builder.interceptors().add(0, userIdInterceptor)
        builder.interceptors().add(0, headerInterceptor)
        // The config flag is read only once, when the service is first built. The reset
        // interceptor is appended after the base client's interceptors, so it runs last among the
        // application interceptors.
        if (ConfigManager.getConfig().enableResetUserInterceptor) {
            builder.interceptors().add(resetUserInterceptor)
        }

        val newRetrofit = newRetrofitBuilder(builder.build()).build()
        newRetrofit.create(FlipboardApi::class.java)
    }


    /**
     * Factory method to create the retrofit builder with the common properties used by
     * [getFlapService].
     */
    private fun newRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        retrofitBuilder.client(client)

        val base = ServerUrls.getFlapBaseUrl()
        // Retrofit rejects a base URL that does not end in "/", so a missing slash is added here.
        retrofitBuilder.baseUrl(if (base.endsWith("/")) base else "$base/")
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(JsonUtil.getGson()))

        return retrofitBuilder
    }

    // Resets the user when the first entry of the response asks for it.
    private fun handleResetUser(response: ResponseBody) {
        // Only the first entry of the stream is examined; an empty stream means no reset.
        val resetResponses = JsonUtil.fromJsonStreamingGson(response.byteStream(), object : TypeToken<ResetUserResponse>() {})
        if (resetResponses.hasNext() && resetResponses.next().shouldResetUser()) {
            FlipboardManager.instance.resetUser()
        }
        resetResponses.close()
    }

    // Adds the user and device ids to each request and fills in the {uid} path segment.
    class UserIdInterceptor : Interceptor {
        /**
         * A caller-supplied userid is kept and otherwise the current user's uid is added. jobid,
         * udid and tuuid are always appended.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val httpUrl = chain.request().url
            val userId = httpUrl.queryParameter("userid")

            val jobId = FlipboardManager.instance.httpManager.jobId
            val newUrlBuilder = httpUrl.newBuilder()
            val flpUserId = FlipboardManager.instance.user.uid
            if (userId == null) {
                newUrlBuilder.addQueryParameter("userid", flpUserId)
            }
            newUrlBuilder.addQueryParameter("jobid", jobId)
            newUrlBuilder.addQueryParameter("udid", FlipboardManager.instance.udid)
            newUrlBuilder.addQueryParameter("tuuid", FlipboardManager.instance.tuuid)

            // Replaces a literal "{uid}" segment with the request's userid if present, else the
            // current uid. For example, /users/{uid}/state?userid=42 becomes
            // /users/42/state?userid=42.
            if (httpUrl.pathSegments.indexOf("{uid}") >= 0) {
                val id = userId ?: flpUserId
                newUrlBuilder.setPathSegment(httpUrl.pathSegments.indexOf("{uid}"), id!!)
            }

            val newUrl = newUrlBuilder.build()

            val builder = chain.request().newBuilder().url(newUrl)
            val deviceId = FlipboardManager.instance.udid
            // The debug trace header is sent only when a udid exists and the flag is on, with the
            // value "udid-jobId".
            if (deviceId != null && TracingConfig.jaegerDebugFlag.isEnabled()) {
                builder.addHeader("jaeger-debug-id", "$deviceId-$jobId")
            }
            return chain.proceed(builder.build())
        }
    }

    /**
     * The first call builds the whole client chain; later calls return the same service.
     */
    fun getFlapService(): FlipboardApi {
	    return lazyFlapService
    }

    fun getApiClient(): OkHttpClient {
	    return lazyApiClient
    }

    fun getDeviceId(): String {
	    return lazyDeviceId
    }

    fun getDeviceModel(): String {
	    return lazyDeviceModel
    }

    fun getAppVersion(): String {
	    return lazyAppVersion
    }

    /**
     * No scheduler is applied here. With the synchronous call adapter created above, the request
     * runs on whatever thread subscribes.
     */
    fun fetchBoards(): Observable<BoardsResponse> =
            getFlapService().getAllBoards().doOnNext(BoardsSectionUpdater)

    /**
     * The returned boards also set the section's root topic through RootTopicUpdater.
     */
    fun fetchBoardsForSection(section: Section): Observable<BoardsResponse> =
            getFlapService().getBoards(section.getBoardId()).doOnNext(RootTopicUpdater(section))

    /** The first item of [section]'s feed becomes its cover item. */
    fun fetchCoverStory(section: Section): Observable<FeedItemStream> =
            getFlapService().updateFeedAndFlush(section.getRemoteId()).doOnNext { section.coverItem = it.items?.firstOrNull() }

    fun fetchCommunityMagazines(): Observable<List<Magazine>> {
        val user = FlipboardManager.instance.user
        // Anonymous users get an empty list without a request. Others go through the shared
        // manager's flap client rather than this instance's service.
        return if (!user.isAnonymous())
            CollectionUtil.subscribeOnIo(
                FlipboardManager.instance.flapClient
                    .getFlapService()
                    .getCommunityMembership(user.uid))
                    .map(CommunityListExtractor)
        else
            Observable.just(emptyList<Magazine>())
    }

    fun fetchTorriLia(torriLiaId: String): Observable<UserCommsItem> {
        // Fails with an error, reported by ErrorLogger, when no valid result has the requested id.
        return CollectionUtil.subscribeOnIo(getFlapService()
            .proxyLookupEduUsers(torriLiaId))
            .map(TorriLiaFinder(torriLiaId))
            .doOnError(ErrorLogger)
    }

    fun fetchCommentary(vararg items: FeedItem): Single<List<CommentaryResult.Item<FeedItem>>> {
        // An empty argument list returns an empty list without a network call.
        if (items.isEmpty()) {
            return Single.just(emptyList<CommentaryResult.Item<FeedItem>>())
        }
        val itemsMap = ArrayMap<String, FeedItem>()
        val objectIds = ArrayList<String>()
        // Collects the social ids of each item and of its cross posts; entries without an id are
        // skipped. An item with id "a" and a cross post with id "b" yields objectIds ["a","b"]. A
        // repeated id maps to the last item seen but is listed twice.
        for (item in items) {
            item.socialActivityId?.let { id ->
                itemsMap[id] = item
                objectIds.add(id)
            }
            item.crossPosts?.let { posts ->
                for (it in posts) it.socialActivityId?.let { id ->
                    itemsMap[id] = it
                    objectIds.add(id)
                }
            }
        }

        // Results with no items are dropped, the rest are flattened into single items, each is
        // applied to its matching FeedItem, and all applied items are gathered into one list.
        return CollectionUtil.subscribeOnIo(getFlapService().getCommentary(objectIds, true))
                .filter(CommentaryItemsPredicate)
                .flatMap(CommentaryItemsFlattener)
                .doOnNext(CommentaryItemApplier(itemsMap))
                .toList()
    }

    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        // Only a TimeoutException from the 10-second limit is reported; other errors reach the
        // subscriber unreported.
        return CollectionUtil.subscribeOnIo(getFlapService()
                .lengthenUrl(url))
                .timeout(10, TimeUnit.SECONDS)
                .doOnError(TimeoutErrorReporter)
    }

    private object CommunityListExtractor : Function<CommunityListResult, List<Magazine>> {
        override fun apply(it: CommunityListResult): List<Magazine> {
                // A null communities field becomes an empty list.
                return it.communities ?: emptyList()
            }
    }

    /**
     * Reports only timeouts; the error still propagates because doOnError does not consume it.
     */
    private object TimeoutErrorReporter : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            if (throwable is TimeoutException) {
                ErrorReporter.report(throwable)
            }
        }
    }

    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    private class TorriLiaFinder(private val torriLiaId: String) : Function<UserCommsResponse, UserCommsItem> {
        /**
         * Invalid results are removed before matching the id; first throws when nothing matches,
         * which turns the emission into onError.
         */
        override fun apply(response: UserCommsResponse): UserCommsItem = response.results.filter { it.isValid }.first { it.id == torriLiaId }
    }

    private class CommentaryItemApplier(private val map: ArrayMap<String, FeedItem>) : Consumer<CommentaryResult.Item<FeedItem>> {
        override fun accept(item: CommentaryResult.Item<FeedItem>) {
            // Commentary for an id not present in the map is ignored.
            map[item.id]?.setNewCommentary(item, true)
        }
    }

    private object CommentaryItemsFlattener : Function<CommentaryResult<FeedItem>, ObservableSource<out CommentaryResult.Item<FeedItem>>> {
        override fun apply(commentaryResult: CommentaryResult<FeedItem>): ObservableSource<out CommentaryResult.Item<FeedItem>> {
            return Observable.fromIterable(commentaryResult.items)
        }
    }

    private object CommentaryItemsPredicate : Predicate<CommentaryResult<FeedItem>> {
        override fun test(t: CommentaryResult<FeedItem>): Boolean {
            // Dropping null or empty results here keeps the flattener from building empty streams.
            return t.items != null && t.items.isNotEmpty()
        }
    }

    private class RootTopicUpdater(private val section: Section) : Consumer<BoardsResponse> {
        override fun accept(boardInfo: BoardsResponse) {
            // Uses only the first board; an empty result list throws and fails the stream. A board
            // without a root topic gets the placeholder topic id.
            section.meta.rootTopic = (boardInfo.results.first().rootTopic?.remoteid ?: "no_root_topic-bag_board")
            section.saveMeta()
        }
    }

    private object BoardsSectionUpdater : Consumer<BoardsResponse> {
        override fun accept(boardInfo: BoardsResponse) {
            // Each board with both a remote id and a board id updates and saves the root topic of
            // the user's matching section. A board missing either is reported with its JSON, and
            // the loop continues with the next board.
            for (section in boardInfo.results) {
                if (!section.remoteid.isNullOrEmpty() && !section.boardId.isNullOrEmpty()) {
                    val s = FlipboardManager.instance.user.getSectionById(section.remoteid, section.feedType, section.title, section.service, null, false)
                    s.meta.rootTopic = section.rootTopic?.remoteid ?: "no_root_topic-bag_board"
                    s.saveMeta()
                } else {
                    ErrorReporter.report(IllegalStateException("board remoteid or boardId should not be null or empty"), JsonUtil.toJson(section))
                }
            }
        }
    }

    fun fetchForYouRecommendations(topicCount: Int, magazineCount: Int): Observable<FeedItemStream> {
        // The counts are embedded in the feed id, so topicCount 5 and magazineCount 3 request
        // "...magazineMoreFollow.limit=3:topicMoreFollow.limit=5".
        return getFlapService()
            .updateFeedAndFlush("auth/flipboard/maestra/PersonalizeForYouRec:magazineMoreFollow.limit=$magazineCount" +
                    ":topicMoreFollow.limit=$topicCount")
    }

    fun searchCategoriesSeeMore(searchQuery: String, searchType: String): Observable<List<SearchResultCategory>> {
        return CollectionUtil.subscribeOnIo(getFlapService()
            .proxySearchSectionsCount(searchQuery, searchType))
            .map(CategoriesWithItemsMapper)
    }

    fun searchSections(searchQuery: String, resultCount: Int): Observable<List<SearchResultCategory>> {
        return CollectionUtil.subscribeOnIo(getFlapService()
            .searchSectionsMagazines(searchQuery, resultCount))
            .map(TopicAndMagazineFilter)
    }

    private object CategoriesWithItemsMapper : Function<SearchResultStream, List<SearchResultCategory>> {
        override fun apply(t: SearchResultStream): List<SearchResultCategory> {
            // Keeps categories with at least one item; a null stream becomes an empty list.
            return t.stream?.filter { it ->
                it.searchResultItems?.isNotEmpty() ?: false
            } ?: emptyList()
        }
    }

    fun fetchFile(fileName: String, storedETag: String?, storedLastModified: String?): Observable<retrofit2.Response<ResponseBody>> {
        // Observable.just creates the Call eagerly on the caller's thread, but
        // ResponseBodyExtractor executes it on the IO thread. The stored ETag and last-modified
        // values are forwarded with the request.
        return CollectionUtil.subscribeOnIo(Observable.just(getFlapService().getStaticFile(fileName, storedETag, storedLastModified, null, null)))
            .map(ResponseBodyExtractor)
            .doOnNext(ServerHeaderVerifier)
    }

    private object ResponseBodyExtractor : Function<Call<ResponseBody>, retrofit2.Response<ResponseBody>> {
        override fun apply(t: Call<ResponseBody>): retrofit2.Response<ResponseBody> {
            // Runs the call synchronously; an IOException becomes onError.
            return t.execute()
        }
    }

    private object ServerHeaderVerifier : Consumer<retrofit2.Response<ResponseBody>> {
        override fun accept(response: retrofit2.Response<ResponseBody>) {
            // A response lacking both server-identifying header names is turned into an error, so
            // content served by something other than the expected server is never passed on.
            if (!(response.headers().names().contains("X-Flipboard-Server") || response.headers().names().contains("x-amz-meta-flipboard"))) {
                throw IllegalStateException(
                    "Response does not have" +
                            " Examplecorp headers, must have been captured by a login screen on the network")
            }
        }
    }

    fun searchFullResults(searchQuery: String): Single<List<SearchResultItem>> {
        // The body is parsed as a stream of items into a list and flattened. Items lacking a
        // category list or title are dropped, and the rest are gathered into a single list.
        return CollectionUtil.subscribeOnIo(getFlapService()
            .searchSections(searchQuery))
            .map(SearchResultParser)
            .flatMap(ListToObservableMapper<SearchResultItem>())
            .filter(EmptySearchResultFilter)
            .toList()
    }

    private object SearchResultParser : Function<ResponseBody, List<SearchResultItem>> {
        override fun apply(t: ResponseBody): List<SearchResultItem> {
            return JsonStreams.toList(JsonUtil.fromJsonStreaming(t.byteStream(), SearchResultItem::class.java))
        }
    }

    private object EmptySearchResultFilter : Predicate<SearchResultItem> {
        override fun test(it: SearchResultItem): Boolean {
            // Blank strings count as missing, not just nulls.
            return !it.categoryList.isNullOrBlank() && !it.categoryTitle.isNullOrBlank()
        }
    }

    fun searchSectionCategories(searchQuery: String): Observable<List<SearchResultCategory>> {
        // Passes a null result count, unlike searchSections.
        return CollectionUtil.subscribeOnIo(getFlapService()
            .searchSectionsMagazines(searchQuery, null))
            .map(CategoriesWithItemsFilter)
    }

    private object CategoriesWithItemsFilter : Function<SearchResultStream, List<SearchResultCategory>> {
        override fun apply(it: SearchResultStream): List<SearchResultCategory> {
            return it.stream?.filter { CollectionUtil.isNotNullOrEmpty(it.searchResultItems) } ?: emptyList()
        }
    }

    private object TopicAndMagazineFilter : Function<SearchResultStream, List<SearchResultCategory>> {
        override fun apply(searchResultStream: SearchResultStream): List<SearchResultCategory> {
            // Keeps only topic and magazine categories.
            return searchResultStream.stream.filter { it ->
                it.category == SearchResultItem.FEED_TYPE_TOPIC || it.category == SearchResultItem.FEED_TYPE_MAGAZINE
            }
        }
    }

    fun searchSectionsByType(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        // Unlike searchFullResults, there is no toList here, so each parsed response with items is
        // emitted separately.
        return CollectionUtil.subscribeOnIo(getFlapService()
            .proxySearchSectionsWithMedium(searchQuery, searchType))
            .map(SectionSearchParser)
            .flatMap(ListToObservableMapper<SectionSearchResponse>())
            .filter(NonEmptySectionSearchFilter)
    }

    private object SectionSearchParser : Function<ResponseBody, List<SectionSearchResponse>> {
        override fun apply(t: ResponseBody): List<SectionSearchResponse> {
            return JsonStreams.toList(JsonUtil.fromJsonStreaming(t.byteStream(), SectionSearchResponse::class.java))
        }
    }

    private object NonEmptySectionSearchFilter : Predicate<SectionSearchResponse> {
        override fun test(t: SectionSearchResponse): Boolean {
            return !t.searchResultItems.isNullOrEmpty()
        }
    }

    fun shortenUrlMultiple(activity: FlipboardActivity, args: Bundle?, url: String, itemId: String?): Observable<ShortenURLMultipleLinkResponse> {
        // Requests two links for the same URL, one without and one with the item id, and pairs the
        // first emission of each in that order. An error in either one fails the zip.
        return Observable.zip(shortenUrl(activity, args, url, null), shortenUrl(activity, args, url, itemId), ShortenUrlMultiZipper)
    }

    fun shortenUrl(activity: FlipboardActivity, args: Bundle?, url: String, itemId: String?): Observable<ShortenURLResponse> {
        // The reference link is written to args on the IO thread before results hop to the main
        // thread. The 10-second timeout and its reporting apply to the network call only.
        return CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(getFlapService()
            .shortenUrl(url, itemId))
            .timeout(10, TimeUnit.SECONDS)
            .doOnError(TimeoutErrorLogger)
            .doOnNext(ShortenUrlReferenceSaver(args)))
            .compose(activity.getLifecycleBinder().bindToLifecycle())
    }

    private class ShortenUrlReferenceSaver(private val args: Bundle?) : Consumer<ShortenURLResponse> {
        override fun accept(shortenURLResponse: ShortenURLResponse) {
            // A failed shortening leaves args untouched; a null args saves nothing.
            if (shortenURLResponse.success) {
                args?.putString("flipboard.extra.reference.link", shortenURLResponse.result)
            }
        }
    }

    private object TimeoutErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            if (throwable is TimeoutException) {
                ErrorReporter.report(throwable)
            }
        }
    }

    private object ShortenUrlMultiZipper : BiFunction<ShortenURLResponse, ShortenURLResponse, ShortenURLMultipleLinkResponse> {
        override fun apply(result1: ShortenURLResponse, result2: ShortenURLResponse): ShortenURLMultipleLinkResponse {
            // result1 comes from the request without an item id and result2 from the one with it.
            return ShortenURLMultipleLinkResponse(result1.result, result2.result)
        }
    }

    fun shortenSection(activity: FlipboardActivity, sectionId: String, title: String?, imageUrl: String?, invite: Boolean, rootTopicId: String?): Observable<Pair<String, String>> {
        // Only an invite sends a type; otherwise type is null.
        val type = if (invite) "inviteToContribute" else null
        return CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(getFlapService()
                .shortenSection(sectionId, title, imageUrl, type, rootTopicId))
                .map(ShortenSectionMapper))
                .doOnError(ShareErrorHandler(activity))
                .compose(activity.getLifecycleBinder().bindToLifecycle())
    }

    private object ShortenSectionMapper : Function<ShortenSectionResponse, Pair<String, String>> {
        override fun apply(t: ShortenSectionResponse): Pair<String, String> {
            // A server refusal becomes an exception carrying the server's message, which also
            // triggers the share error dialog.
            if (t.success) {
                return t.result to t.permalink
            } else {
                throw RuntimeException(t.errormessage)
            }
        }
    }

    private class ShareErrorHandler(private val activity: FlipboardActivity) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            val dialog = AlertDialogFragment()
            dialog.setMessage(R.string.share_error_generic)
            dialog.setPositiveButton(R.string.ok_button)
            dialog.show(activity.supportFragmentManager, "error")
        }
    }

    fun saveUserState(newState: UserState): Observable<UserState> {
            // Runs on the background scheduler. The state's data is serialized to JSON and
            // URL-encoded as a single "data" form field, then sent with the user id and revision,
            // and the inner request subscribes on IO.
            return CollectionUtil.subscribeOnBackground(Observable.just(newState))
                    .flatMap(Function<UserState, ObservableSource<out UserState>> { state: UserState ->
                        val body = "data=" + UrlUtil.encode(JsonUtil.toJson(state.state.data))
                        val urlEncoded = "application/x-www-form-urlencoded;charset=UTF-8".toMediaType()
                        val dataBody = RequestBodyWrapper(body.toByteArray(Charsets.UTF_8).toRequestBody(urlEncoded))
                        getFlapService()
                            .putUserState(state.userid, state.revision, dataBody)
                            .subscribeOn(Schedulers.io())
                    })
        }

    fun likeItem(contentItem: FeedItem, section: Section, flipboardSocialId: String, shouldLike: Boolean, navFrom: String, isPromotedItem: Boolean): Observable<FlapObjectResult<Any>> {
        // The like flag changes immediately, before any subscription; LikeRevertHandler restores
        // it only if the returned stream fails. A caller that never subscribes leaves the flag
        // changed.
        contentItem.isLiked = shouldLike
        // LikeResultHandler throws on a refused reply, and doOnError sits after doOnNext, so that
        // exception also reverts the flag. A reply with success true and code 500 ends with
        // isLiked back at its old value.
        return CollectionUtil.subscribeOnIo(if (shouldLike) getFlapService().likeItem(flipboardSocialId) else getFlapService().unlikeItem(flipboardSocialId))
            .doOnNext(LikeResultHandler(shouldLike, section, contentItem, isPromotedItem, navFrom))
            .doOnError(LikeRevertHandler(contentItem, shouldLike))
    }

    private class LikeResultHandler(private val shouldLike: Boolean, private val section: Section, private val item: FeedItem, private val isPromotedItem: Boolean, private val navFrom: String) : Consumer<FlapObjectResult<*>> {
        override fun accept(response: FlapObjectResult<*>) {
            // Both a success flag and code 200 are required before anything is logged or counted.
            if (!response.success || response.code != 200) {
                throw IOException(response.errormessage)
            }
            val event = ItemTracker.createItemEvent(UsageEvent.EventCategory.item,
                    if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                    section, this.item, this.item.service)
            // Section items record their section's remote id as the method; the promoted flag is
            // set only when liking.
            if (item.isSection) {
                event.set(UsageEvent.CommonEventData.method, item.section?.remoteid)
            }
            if (shouldLike && isPromotedItem) {
                event.set(UsageEvent.CommonEventData.promoted, true)
            }
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            event.submit(true)

            val adValues = item.adMetricValues
            // Ad tracking fires only for likes of items that carry ad metric values.
            if (shouldLike && adValues != null) {
                AdLogger.logTrackingEvent(adValues.like, item.flintAd, true, false)
            }
            FlipboardManager.instance.user.onItemLiked(shouldLike)
        }
    }

    private class LikeRevertHandler(private val item: FeedItem, private val shouldLike: Boolean) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            item.isLiked = !shouldLike
        }
    }

    fun flagComment(section: Section, item: FeedItem, commentId: String, commentAuthorId: String, type: String): Observable<FlipboardBaseResponse> {
        // The item's own report section id is used when present, else the section's remote id.
        return CollectionUtil.subscribeOnIo(getFlapService()
                .flagItem(item.socialActivityId, item.sectionIdToReportWhenFlagged
                        ?: section.getRemoteId(), item.sourceURL, type, commentId,
                        commentAuthorId))
    }

    /** Hears the outcome of a flap request: its result, or the reason it failed. */
    interface Callback<T> {
        /**
         * Called with the result when the request and the server both succeed.
         */
        fun onSuccess(result: T)
        /**
         * The message may be null when the failure carries none.
         */
        fun onFailure(message: String?)
    }

    /** A page of [service]'s section list for the [user]; [callback] hears it on the main thread. */
    fun fetchSectionList(user: User, service: ConfigService, pageKey: String?, callback: Callback<SectionListResult>) {
        // Subscribes at once. A reply with success false reports the server's message, and a
        // transport error reports the exception's message, both on the main thread.
        CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(getFlapService().getSectionList(service.id, pageKey)))
            .subscribe(object : LoggingSingleObserver<SectionListResult>() {
                override fun onNext(t: SectionListResult) = if (t.success) callback.onSuccess(t) else callback.onFailure(t.errormessage)

                override fun onError(e: Throwable) = callback.onFailure(e.message)
            })
    }

    /** Connects the service's account with a token its sign-in gave; a refused login is an error. */
    fun loginWithToken(service: String?, token: String, email: String?): Observable<UserInfo> =
        getFlapService().loginWithToken(service, token, "code").doOnNext(RefusedLogin)

    /** A native login at the service's own flap endpoint; a refused login is an error. */
    fun loginWithEndpoint(endpoint: String, params: Map<String, String>, password: String): Observable<UserInfo> =
        getFlapService().loginWithParams(endpoint, params, password).doOnNext(RefusedLogin)

    /** A native login through flap's general service login; a refused login is an error. */
    fun loginToService(params: Map<String, String>, password: String, service: String): Observable<UserInfo> =
        getFlapService().xauthLogin(params, password, service).doOnNext(RefusedLogin)

    private object RefusedLogin : Consumer<UserInfo> {
        // A refused login is thrown as an IOException with the server's message, so subscribers
        // see it as an error instead of a UserInfo.
        override fun accept(info: UserInfo) {
            if (!info.success) throw IOException(info.errormessage)
        }
    }
}
