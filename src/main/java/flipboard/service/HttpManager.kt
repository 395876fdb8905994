package flipboard.service

import flipboard.io.PersistentCookieJar
import okhttp3.OkHttpClient
import requestlog.RequestLog
import java.util.UUID

/** The app's shared HTTP client; the API clients derive theirs from it. */
class HttpManager {
    /** What the app asked the network for, which the request log shows. */
    val requestLog = RequestLog()

    val okHttpClient: OkHttpClient = OkHttpClient.Builder().cookieJar(PersistentCookieJar()).addInterceptor(requestLog).build()

    /** Tells the server's logs which run of the app a request comes from. */
    val jobId: String = UUID.randomUUID().toString()

    /** A web page the app opened in its own web view (service login) goes to the request log too. */
    fun notifyPageStarted(url: String) {
        requestLog.add(RequestLog.Entry("PAGE", url, null, 0))
    }
}
