package com.flipboard.networking.flap

import com.flipboard.networking.NetworkResult
import com.flipboard.networking.NetworkResult.NetworkError
import com.flipboard.networking.NetworkResult.NetworkSuccess
import com.flipboard.networking.flap.data.BoardResult
import com.flipboard.networking.flap.data.InstanceResult
import com.flipboard.networking.flap.data.CommentPostResult
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.FlapResult
import com.flipboard.networking.flap.data.FlapValueResult
import com.flipboard.networking.flap.data.FlipusResult
import com.flipboard.networking.flap.data.RecommendedFiltersResult
import com.flipboard.networking.flap.data.SearchCategoriesResult
import com.flipboard.networking.flap.data.SearchItemsResult
import flipboard.service.FlipboardManager
import flipboard.service.ServerUrls
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The flap calls of the Compose features, as suspend functions. Each answer comes back as a
 * [NetworkResult]: an error status, a failed connection or an undecodable body gives a
 * [NetworkError] instead of throwing.
 */
class FlapService {
    private interface Api {
        @FormUrlEncoded
        @POST("v1/flipboard/createBoard/{uid}")
        suspend fun createBoard(@Field("title") title: String, @Field("description") description: String?, @Field("ranking") ranking: String?, @Field("addSection") sections: List<String>, @Field("filter") filter: JsonElement?): BoardResult

        @GET("v1/flipboard/boards/{uid}")
        suspend fun getBoard(@Query("boardIds") id: String): BoardResult

        @GET("v1/flipboard/updateBoard/{uid}")
        suspend fun updateBoard(@Query("boardId") id: String, @Query("version") version: Int, @Query("title") title: String?, @Query("description") description: String?, @Query("addSection") addSections: List<String>?, @Query("removeSection") removeSections: List<String>?, @Query("ranking") ranking: String?, @Query("filter") filter: JsonElement?): BoardResult

        @GET("v1/flipboard/activityPubInstance/{uid}")
        suspend fun checkInstance(@Query("service") service: String, @Query("host") host: String): InstanceResult

        @GET("v1/social/sectionSearch/{uid}?nostream=true")
        suspend fun searchCategories(@Query("q") query: String, @Query("aggregate_result_count") limit: Int, @Query("see_more") type: String?): SearchCategoriesResult

        @GET("v1/social/sectionSearch/{uid}?nostream=true&flat=true")
        suspend fun searchItems(@Query("q") query: String, @Query("aggregate_result_count") limit: Int): SearchItemsResult

        @GET("v1/flipboard/recommendedFilters/{uid}")
        suspend fun recommendedFilters(@Query("categoryId") categoryIds: List<String>): RecommendedFiltersResult

        @GET("v1/social/comments/{uid}")
        suspend fun comments(@Query("oid") oid: String, @Query("pageKey") pageKey: String?): CommentaryResult

        @GET("v1/social/commentary/{uid}")
        suspend fun commentary(@Query("oid") oid: String, @Query("global") global: Boolean): CommentaryResult

        @FormUrlEncoded
        @POST("v1/social/reply/{uid}")
        suspend fun reply(@Field("oid") oid: String, @Field("text") text: String, @Field("link") links: List<String>, @Field("parent") parent: String?, @Query("force") force: Boolean): CommentPostResult

        @FormUrlEncoded
        @POST("v1/social/replyRemove/{uid}")
        suspend fun removeReply(@Field("oid") oid: String, @Field("target") target: String): FlapResult

        @GET("v1/social/flagItem/{uid}")
        suspend fun flagItem(@Query("oid") oid: String, @Query("section") section: String?, @Query("type") type: String, @Query("commentid") commentId: String?, @Query("fuid") flaggedUserId: String?): FlapResult

        @GET("v1/social/block/{uid}")
        suspend fun block(@Query("serviceUserid") userIds: List<String>, @Query("service") service: String): FlapResult

        @FormUrlEncoded
        @POST("v1/social/flip/{uid}")
        suspend fun flip(@Field("text") text: String, @Field("oid") oid: String?, @Field("sectionid") sectionId: String?, @Field("url") url: String, @Field("service") service: String, @Field("userid") userId: String, @Field("target") target: String?, @Field("link") mentions: List<String>): FlapResult

        @GET("v1/social/fetch/{uid}")
        suspend fun fetch(@Query("url") url: String): FlipusResult

        @GET("v1/social/reserveURL/{uid}")
        suspend fun reserveUrl(): FlapValueResult

        @POST("v1/social/uploadImage/{uid}")
        suspend fun uploadImage(@Query("width") width: Int, @Query("height") height: Int, @Query("url") url: String?, @Body image: RequestBody): FlapValueResult

        @GET("v1/flipboard/resendEmailVerification/{uid}")
        suspend fun resendVerification(): FlapResult
    }

    // Same server and client as FlipboardApi: the base URL setting, and the client with the
    // common parameters and the {uid} segment.
    private val api by lazy {
        Retrofit.Builder()
            .client(FlipboardManager.instance.flapClient.getApiClient())
            .baseUrl(ServerUrls.getFlapBaseUrl())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(Api::class.java)
    }

    suspend fun createBoard(title: String, description: String?, ranking: String?, sections: List<String>, filter: JsonElement?): NetworkResult<BoardResult> =
        call { createBoard(title, description, ranking, sections, filter) }

    suspend fun getBoard(id: String): NetworkResult<BoardResult> = call { getBoard(id) }

    suspend fun updateBoard(
        id: String,
        version: Int,
        title: String?,
        description: String?,
        addSections: List<String>?,
        removeSections: List<String>?,
        ranking: String?,
        filter: JsonElement?,
    ): NetworkResult<BoardResult> = call { updateBoard(id, version, title, description, addSections, removeSections, ranking, filter) }

    /** Whether the server can sign in to [service] at the instance [host]. */
    suspend fun checkInstance(service: String, host: String): NetworkResult<InstanceResult> = call { checkInstance(service, host) }

    /** Sections whose title matches [query], by category; [type] ("profile", "magazine"...) keeps one category. */
    suspend fun searchCategories(query: String, limit: Int = 10, type: String? = null): NetworkResult<SearchCategoriesResult> =
        call { searchCategories(query, limit, type) }

    /** Matching sections of every kind, as one list. */
    suspend fun searchItems(query: String, limit: Int): NetworkResult<SearchItemsResult> = call { searchItems(query, limit) }

    /** Topics that go with the given topics, to filter a custom feed by. */
    suspend fun recommendedFilters(categoryIds: List<String>): NetworkResult<RecommendedFiltersResult> = call { recommendedFilters(categoryIds) }

    /** The comments of an item (by its social id), a page at a time from [pageKey]. */
    suspend fun comments(oid: String, pageKey: String?): NetworkResult<CommentaryResult> = call { comments(oid, pageKey) }

    /** All the commentary of an item: comments, likes and flips. */
    suspend fun commentary(oid: String): NetworkResult<CommentaryResult> = call { commentary(oid, true) }

    /**
     * Posts a comment on an item, or a reply to the comment [parent]; [links] are the mentions as
     * JSON. Unless [force], flap may answer with a request to confirm the text.
     */
    suspend fun reply(oid: String, text: String, links: List<String>, parent: String?, force: Boolean): NetworkResult<CommentPostResult> =
        call { reply(oid, text, links, parent, force) }

    suspend fun removeReply(oid: String, commentId: String): NetworkResult<FlapResult> = call { removeReply(oid, commentId) }

    /** Reports an item, or one comment of it with [commentId] and its author [flaggedUserId]. */
    suspend fun flagItem(oid: String, section: String?, type: String, commentId: String?, flaggedUserId: String?): NetworkResult<FlapResult> =
        call { flagItem(oid, section, type, commentId, flaggedUserId) }

    suspend fun block(userId: String, service: String): NetworkResult<FlapResult> = call { block(listOf(userId), service) }

    /**
     * Flips into a magazine ([sectionId], [target]) or posts to another [service]: the existing item
     * [oid], or else the page at [url], with the user's [text] and its [mentions] as JSON.
     */
    suspend fun flip(text: String, oid: String?, sectionId: String?, url: String, service: String, userId: String, target: String?, mentions: List<String>): NetworkResult<FlapResult> =
        call { flip(text, oid, sectionId, url, service, userId, target, mentions) }

    /** What flap knows of the page at [url]: its final URL and its title, text, author and images. */
    suspend fun fetch(url: String): NetworkResult<FlipusResult> = call { fetch(url) }

    /** A URL reserved for an image that [uploadImage] sends next. */
    suspend fun reserveUrl(): NetworkResult<FlapValueResult> = call { reserveUrl() }

    suspend fun uploadImage(width: Int, height: Int, url: String?, image: RequestBody): NetworkResult<FlapValueResult> =
        call { uploadImage(width, height, url, image) }

    suspend fun resendVerification(): NetworkResult<FlapResult> = call { resendVerification() }

    private suspend fun <T> call(request: suspend Api.() -> T): NetworkResult<T> =
        try {
            NetworkSuccess(api.request())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            NetworkError(e)
        }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
