package flipboard.service

import okhttp3.OkHttpClient
import java.util.UUID

/** The app's shared HTTP client; the API clients derive theirs from it. */
class HttpManager {
    val okHttpClient: OkHttpClient = OkHttpClient()

    /** Tells the server's logs which run of the app a request comes from. */
    val jobId: String = UUID.randomUUID().toString()
}
