// Stand-in for the app's ad server ("flint"), which cannot be had here: a small HTTP server on
// loopback only. It serves the ads of stubs/flintserver/seed.json for a feed's page, one ad a query
// in the seed's order (native, MRAID HTML and VAST video ads), or the seed ad that the query's ad
// override names by its flint ad id, each with its impression value, click value and tracking URLs
// on this server ("{base}" in the seed). It records the queries, the
// impressions, clicks and metrics the app posts, and the tracking URLs it requests, and serves the
// video ads' media (stubs/flapserver/media). For a video's preroll it answers the ad tag ("vast") of
// a preroll ad unit with the VAST document the seed names for it (an empty one, no ad, for another
// unit). The app reaches it through the flint base URL setting (flipboard.service.FlintOverrides).
package flintserver

import com.sun.net.httpserver.HttpExchange
import loopback.LoopbackServer
import java.io.File
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class FlintServer(private val seed: File = File("stubs/flintserver/seed.json"), port: Int = 0) : LoopbackServer<FlintServer>(port) {
    private val seedData by lazy { Json.parseToJsonElement(seed.readText().replace("{base}", baseUrl)).jsonObject }
    private val feeds by lazy { seedData.getValue("feeds").jsonObject }
    private var queryCount = 0
    private val served = HashMap<String, Int>()

    /** What the app sent, in order: each a map of the form fields (and query) of one request. */
    val queries = mutableListOf<Map<String, List<String>>>()
    val impressions = mutableListOf<Map<String, List<String>>>()
    val clicks = mutableListOf<Map<String, List<String>>>()
    val metrics = mutableListOf<Map<String, List<String>>>()
    /** The paths of the tracking URLs requested. */
    val tracked = mutableListOf<String>()

    /** While down, every request fails (503), as when the ad server cannot be reached. */
    var down = false

    override fun serve(exchange: HttpExchange) {
        val fields = parse(exchange.requestURI.rawQuery) + parse(exchange.requestBody.readBytes().decodeToString())
        val path = exchange.requestURI.path
        val (status, body) = synchronized(this) {
            when {
                down -> 503 to "{\"error\":\"down\"}"
                path == "/query" -> 200 to query(fields)
                path == "/impression" -> { impressions += fields; 200 to "{}" }
                path == "/click" -> { clicks += fields; 200 to "{}" }
                path == "/metric" -> { metrics += fields; 200 to "{}" }
                path.startsWith("/track/") -> { tracked += path; 200 to "" }
                path.startsWith("/media/") -> return media(exchange, path.removePrefix("/media/"))
                path == "/vast" -> return vast(exchange, fields["unit_id"]?.firstOrNull())
                else -> 404 to "{\"error\":\"no such endpoint\"}"
            }
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    /** Back to the seed's state: nothing recorded, each feed from its first ad. */
    @Synchronized
    fun reset() {
        listOf(queries, impressions, clicks, metrics).forEach { it.clear() }
        tracked.clear()
        served.clear()
        queryCount = 0
        down = false
    }

    /**
     * The next ad of the feed asked for ("feed_id"), with this query's values, or the seed ad whose
     * flint ad id the query's "ad_override" names; no ads for an unknown feed without such an override.
     */
    private fun query(fields: Map<String, List<String>>): String {
        queries += fields
        val feedId = fields["feed_id"]?.firstOrNull()
        val ads = feeds[feedId]?.jsonArray.orEmpty()
        val named = fields["ad_override"]?.firstOrNull()?.let { id -> feeds.values.flatMap { it.jsonArray }.firstOrNull { it.jsonObject["flint_ad_id"]?.jsonPrimitive?.content == id } }
        if (feedId == null || (ads.isEmpty() && named == null)) return "{\"ads\":[]}"
        val queryId = ++queryCount
        val index = served.getOrDefault(feedId, 0)
        if (named == null) served[feedId] = index + 1
        val ad = (named ?: ads[index % ads.size]).jsonObject
        val item = ad["item"]?.jsonObject?.let {
            JsonObject(it + mapOf("clickValue" to JsonPrimitive("click-$queryId"), "impressionValue" to JsonPrimitive("imp-$queryId")))
        }
        val answer = ad + mapOf("queryId" to JsonPrimitive(queryId), "impressionValue" to JsonPrimitive("imp-$queryId")) +
            (item?.let { mapOf("item" to it) } ?: emptyMap())
        return JsonObject(mapOf("ads" to JsonArray(listOf(JsonObject(answer))))).toString()
    }

    /** The VAST document of the seed's preroll [unit] ("prerolls": unit to file beside the seed). */
    private fun vast(exchange: HttpExchange, unit: String?) {
        val file = seedData["prerolls"]?.jsonObject?.get(unit)?.jsonPrimitive?.content
        val bytes = (file?.let { File(seed.parentFile, it).readText().replace("{base}", baseUrl) } ?: "<VAST version=\"3.0\"/>").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/xml")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun media(exchange: HttpExchange, name: String) {
        val file = File("stubs/flapserver/media", name).takeIf { it.isFile && !name.contains("..") }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", "video/mp4")
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    private fun parse(raw: String?): Map<String, List<String>> = raw.orEmpty().split('&').filter { '=' in it }
        .map { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        .groupBy({ it.first }, { it.second })
}
