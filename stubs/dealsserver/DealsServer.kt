// Stand-in for the identity SDK's deals endpoint, which cannot be had here: a small HTTP server on
// loopback only. It lists the active deals of stubs/dealsserver/seed.json, each with the URL of its
// bloom filter, and serves each filter, built from the deal's member identifiers (SHA-256 hex).
// Both answers need the SDK's configuration id header. The SDK stand-in reaches it through its
// setting "deals_base_url" (see com.selmemex.ats.LRAtsManager).
package dealsserver

import com.sun.net.httpserver.HttpExchange
import loopback.LoopbackServer
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class DealsServer(seed: File = File("stubs/dealsserver/seed.json"), port: Int = 0) : LoopbackServer<DealsServer>(port, "/v1/") {
    private val deals = Json.parseToJsonElement(seed.readText()).jsonObject.getValue("deals").jsonArray.map { it.jsonObject }

    override fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/v1/")
        val deal = deals.firstOrNull { path == "filters/${it.string("dealId")}.bf" }
        val (status, body) = when {
            exchange.requestHeaders.getFirst("sdkConfigId").isNullOrEmpty() -> 401 to "no configuration id".toByteArray()
            path == "deals/active" -> 200 to JsonArray(deals.filter { it.getValue("active").jsonPrimitive.boolean }.map { active ->
                JsonObject(mapOf("dealId" to active.getValue("dealId"), "dealName" to active.getValue("dealName"),
                    "url" to JsonPrimitive("${baseUrl}v1/filters/${active.string("dealId")}.bf")))
            }).toString().toByteArray()
            deal != null -> 200 to bloomFilter(deal.getValue("members").jsonArray.map { it.jsonPrimitive.content })
            else -> 404 to "no such deal".toByteArray()
        }
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content

    /** 2048 bits; each member sets the bits at the first two bytes of SHA-256("i:member"), i = 0..2. */
    private fun bloomFilter(members: List<String>): ByteArray = ByteArray(256).also { bits ->
        for (member in members) for (i in 0..2) {
            val hash = MessageDigest.getInstance("SHA-256").digest("$i:$member".toByteArray())
            val bit = ((hash[0].toInt() and 0xff) shl 8 or (hash[1].toInt() and 0xff)) % 2048
            bits[bit / 8] = (bits[bit / 8].toInt() or (0x80 ushr (bit % 8))).toByte()
        }
    }
}
