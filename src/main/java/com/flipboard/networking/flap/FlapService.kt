package com.flipboard.networking.flap

import com.flipboard.networking.NetworkResult
import com.flipboard.networking.NetworkResult.NetworkError
import com.flipboard.networking.NetworkResult.NetworkSuccess
import com.flipboard.networking.flap.data.BoardResult
import com.flipboard.networking.flap.data.InstanceResult
import flipboard.service.FlipboardManager
import flipboard.service.ServerUrls
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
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
