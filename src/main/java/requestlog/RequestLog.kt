package requestlog

import okhttp3.Interceptor
import okhttp3.Response

/** The app's latest HTTP requests (the last [SIZE]), with their answer's status and time, oldest first. */
class RequestLog : Interceptor {
    /** A request: its method, URL, the status of its answer (null when none came) and how long it took. */
    class Entry(val method: String, val url: String, val status: Int?, val millis: Long) {
        override fun toString() = "$method ${status ?: "-"} $url ($millis ms)"
    }

    private val entries = ArrayDeque<Entry>()

    val list: List<Entry>
        get() = synchronized(entries) { entries.toList() }

    fun add(entry: Entry) {
        synchronized(entries) {
            entries.addLast(entry)
            if (entries.size > SIZE) entries.removeFirst()
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.currentTimeMillis()
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            add(Entry(request.method, request.url.toString(), null, System.currentTimeMillis() - start))
            throw e
        }
        add(Entry(request.method, request.url.toString(), response.code, System.currentTimeMillis() - start))
        return response
    }

    private companion object {
        const val SIZE = 200
    }
}
