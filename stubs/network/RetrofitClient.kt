// Part of the identity SDK stand-in (see com.selmemex.ats.LRAtsManager): the SDK's client of its
// deals endpoint, here the loopback stand-in in stubs/dealsserver.
package network

import com.selmemex.ats.model.BloomFilterResponse
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header

class RetrofitClient(private val baseUrl: String) {
    interface BloomFilterApi {
        /** The deals active for this configuration, each with its bloom filter's URL. */
        @GET("v1/deals/active")
        suspend fun getActiveDeals(@Header("sdk-access-key") apiKey: String?, @Header("sdkConfigId") configurationId: String): Response<List<BloomFilterResponse>>
    }

    fun createBloomFilterApi(): BloomFilterApi =
        Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build().create(BloomFilterApi::class.java)
}
