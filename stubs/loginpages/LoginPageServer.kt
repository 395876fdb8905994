// Stand-in for the sign-in pages of the services that the app connects through the web (a
// service's OAuth login page) and of fediverse instances, which cannot be had here: a small HTTP
// server on loopback only, holding the accounts of stubs/loginpages/seed.json. The flap stand-in
// sends the app's web view to its login page and, once the page redirects back with a code,
// trades the code for the account (server to server), as a service's OAuth does; it also checks
// native (username and password) logins and instance hosts here. An unknown instance host has no
// page.
package loginpages

import com.sun.net.httpserver.HttpExchange
import loopback.LoopbackServer
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LoginPageServer(seed: File = File("stubs/loginpages/seed.json"), port: Int = 0) : LoopbackServer<LoginPageServer>(port) {
    private val seed = Json.parseToJsonElement(seed.readText()).jsonObject

    /** Codes handed to the redirect, each good for one trade: the account it signed in. */
    private val codes = HashMap<String, JsonObject>()

    /** The accounts of a service, or of the instance [host] (whose service it must be). */
    private fun accounts(service: String?, host: String?): List<JsonObject>? = if (host == null) {
        seed["services"]?.jsonObject?.get(service)?.jsonArray?.map { it.jsonObject }
    } else {
        seed["instances"]?.jsonObject?.get(host)?.jsonObject?.takeIf { it.string("service") == service }
            ?.get("accounts")?.jsonArray?.map { it.jsonObject }
    }

    private fun account(service: String?, host: String?, username: String?, password: String?): JsonObject? =
        accounts(service, host)?.firstOrNull { it.string("username").equals(username, true) && it.string("password") == password }
            ?.let { JsonObject(it - "password" + ("service" to JsonPrimitive(service)) + (host?.let { h -> mapOf("host" to JsonPrimitive(h)) } ?: emptyMap())) }

    @Synchronized
    override fun serve(exchange: HttpExchange) {
        val query = parse(exchange.requestURI.rawQuery) + parse(exchange.requestBody.readBytes().decodeToString())
        val service = query["service"]
        val host = query["host"]?.takeIf { it.isNotEmpty() }
        when (exchange.requestURI.path) {
            // the login page, and what submitting it leads to
            "/authorize" -> when {
                accounts(service, host) == null -> reply(exchange, 404, "text/html", page("No such instance", "<p>Nothing is served at ${host ?: service}.</p>"))
                exchange.requestMethod == "GET" -> reply(exchange, 200, "text/html", form(query, null))
                query["action"] == "cancel" -> redirect(exchange, back(query, "error=access_denied"))
                else -> account(service, host, query["username"], query["password"])?.let { account ->
                    val code = UUID.randomUUID().toString()
                    codes[code] = account
                    redirect(exchange, back(query, "code=$code"))
                } ?: reply(exchange, 200, "text/html", form(query, "The username or password is not correct."))
            }
            // the service's server side: a code traded for its account, once
            "/token" -> codes.remove(query["code"])?.let { reply(exchange, 200, "application/json", it.toString()) }
                ?: reply(exchange, 400, "application/json", """{"error":"invalid_grant"}""")
            // a native login: the account of these credentials
            "/session" -> account(service, host, query["username"], query["password"])?.let { reply(exchange, 200, "application/json", it.toString()) }
                ?: reply(exchange, 401, "application/json", """{"error":"invalid_credentials"}""")
            // whether an instance of the service is served at this host
            "/instance" -> if (host != null && accounts(service, host) != null) reply(exchange, 200, "application/json", """{"host":"$host"}""")
                else reply(exchange, 404, "application/json", """{"error":"no_instance"}""")
            else -> reply(exchange, 404, "text/html", page("Not found", ""))
        }
    }

    /** The redirect back to the caller, with the state it passed. */
    private fun back(query: Map<String, String>, result: String): String {
        val uri = query["redirect_uri"].orEmpty()
        return uri + (if ('?' in uri) "&" else "?") + result + (query["state"]?.let { "&state=" + encode(it) } ?: "")
    }

    private fun form(query: Map<String, String>, error: String?): String {
        val hidden = listOf("service", "host", "redirect_uri", "state").mapNotNull { key ->
            query[key]?.let { """<input type="hidden" name="$key" value="${escape(it)}">""" }
        }.joinToString("")
        val title = query["host"]?.takeIf { it.isNotEmpty() } ?: query["service"].orEmpty()
        return page("Sign in to $title", (error?.let { """<p class="error">${escape(it)}</p>""" } ?: "") +
            """<form method="post" action="/authorize">$hidden""" +
            """<input name="username" placeholder="Username"><input name="password" type="password" placeholder="Password">""" +
            """<button name="action" value="signin">Sign in</button><button name="action" value="cancel">Cancel</button></form>""")
    }

    private fun page(title: String, body: String) =
        "<!DOCTYPE html><html><head><title>${escape(title)}</title></head><body><h1>${escape(title)}</h1>$body</body></html>"

    private fun redirect(exchange: HttpExchange, location: String) {
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(302, -1)
    }

    private fun reply(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun JsonObject.string(key: String) = get(key)?.jsonPrimitive?.content

    private fun parse(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun escape(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
}
