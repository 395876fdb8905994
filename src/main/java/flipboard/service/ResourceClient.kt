package flipboard.service

import extensions.subscribeOnIo
import io.reactivex.rxjava3.core.Observable
import okhttp3.Request
import okhttp3.ResponseBody
import rest.HttpResult

/** Downloads the app's remote resources from the flap server: GET v1/static/{name}. */
class ResourceClient {

    fun urlFor(name: String): String = ServerUrls.getFlapBaseUrl() + "v1/static/" + name

    /**
     * Sends the stored validators (If-None-Match, If-Modified-Since), so the server can answer 304.
     * Runs on the IO scheduler; the caller closes the body.
     */
    fun fetchResource(name: String, etag: String?, lastModified: String?): Observable<HttpResult<ResponseBody>> =
        Observable.fromCallable {
            val request = Request.Builder().url(urlFor(name))
            etag?.let { request.header("If-None-Match", it) }
            lastModified?.let { request.header("If-Modified-Since", it) }
            val response = FlipboardManager.instance.httpManager.okHttpClient.newCall(request.build()).execute()
            HttpResult(response.code, response.body, response.headers)
        }.subscribeOnIo()
}
