package rest

import okhttp3.Headers

/** An HTTP response: its status code, its body (null if none) and its headers. */
class HttpResult<T>(private val code: Int, private val body: T?, private val headers: Headers) {
    fun code(): Int = code

    fun body(): T? = body

    fun headers(): Headers = headers
}
