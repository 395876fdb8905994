/*
 * Tests the app's remote-resource downloads against a local HttpServer that serves entries of
 * `files` under /v1/static/, answering 404 for unknown names, 304 when If-None-Match equals the
 * current version's tag, and otherwise 200 with ETag and Last-Modified. The handler and the tests
 * share `files`, `version` and `ifNoneMatch`: tests change a body and bump `version` (through
 * updateFile) to make the server offer a new copy, and read back the validators the client sent.
 * setUp must point the flap base URL setting at the server's port before any fetch; tearDown stops
 * the server and resets RxJava's plugins.
 */
package flipboard.service

import com.sun.net.httpserver.HttpServer
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.InetSocketAddress
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteResourceTest {
    /**
     * Port 0 lets the system pick a free port; setUp reads the chosen one back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val files = HashMap<String, String>()
    /**
     * One entry per request in arrival order, null when the request carried no If-None-Match.
     */
    private val ifNoneMatch = ArrayList<String?>()
    /**
     * Version n gives the tag "vn" in quotes; bumping it makes the client's stored tag stale, so
     * its next revalidation gets a 200 with the current body.
     */
    private var version = 1

    @Before
    fun setUp() {
        // The trampoline runs io work on the calling thread, so each fetch has finished when
        // getRemoteResource or forceRefresh returns and the assertions after it see the result.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        server.createContext("/v1/static/") { exchange ->
            val tag = exchange.requestHeaders.getFirst("If-None-Match")
            ifNoneMatch.add(tag)
            // The file name is the path after the prefix: /v1/static/config.json looks up
            // "config.json".
            val body = files[exchange.requestURI.path.removePrefix("/v1/static/")]?.toByteArray()
            when {
                body == null -> exchange.sendResponseHeaders(404, -1)
                // With version 1 a request tagged "\"v1\"" gets 304; a length of -1 sends no body.
                tag == "\"v$version\"" -> exchange.sendResponseHeaders(304, -1)
                else -> {
                    exchange.responseHeaders.add("ETag", "\"v$version\"")
                    // The seconds digit follows the version, so version 2 gives 12:00:02.
                    exchange.responseHeaders.add("Last-Modified", "Tue, 15 Dec 2026 12:00:0$version GMT")
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                }
            }
            // Closing ends the exchange for all three answers, including the bodiless 404 and 304.
            exchange.close()
        }
        server.start()
        // commit writes the setting synchronously, so the first fetch already uses this server.
        flipboardSettings.edit().putString(ServerUrls.FLAP_BASE_URL_KEY, "http://127.0.0.1:${server.address.port}/").commit()
    }

    @After
    fun tearDown() {
        server.stop(0)
        RxJavaPlugins.reset()
    }

    @Test
    fun fallsBackToTheBundledFileWhenTheServerIsUnreachable() {
        // Stopped before the fetch so the connection fails.
        server.stop(0)
        val resource = FlipboardManager.instance.getRemoteResource("config.json")
        val bundled = FlipboardManager.instance.assets.open("config/config.json").use { it.readBytes() }
        // No download means no cache file, so readLocalBytes falls back to the bundled asset.
        assertFalse(resource.file.exists())
        assertArrayEquals(bundled, resource.readLocalBytes())
    }

    @Test
    fun revalidatesWithTheEtagAndKeepsTheCachedCopyOn304() {
        files["config.json"] = """{"refetchSectionsAndConfigJSONBackgroundDuration": 60}"""
        val resource = FlipboardManager.instance.getRemoteResource("config.json")
        // The version is not bumped, so the server still answers 304 to tag "v1" and "{}" never
        // reaches the client.
        files["config.json"] = "{}"
        resource.forceRefresh()
        // The first fetch sent no validator; the refresh sent the tag saved from the first answer.
        assertEquals(listOf(null, "\"v1\""), ifNoneMatch)
        assertEquals("""{"refetchSectionsAndConfigJSONBackgroundDuration": 60}""", String(resource.readLocalBytes()))
    }

    @Test
    fun configAppliesTheIdiomOverridesOfTheDownloadedFile() {
        Locale.setDefault(Locale.US)
        files["config.json"] = """{"refetchSectionsAndConfigJSONBackgroundDuration": 60, "idioms": {"us": {"refetchSectionsAndConfigJSONBackgroundDuration": 90}}}"""
        // With the US default locale, the "us" idiom override turns 60 into 90.
        assertEquals(90L, config.refetchSectionsAndConfigJSONBackgroundDuration)
        // A file that does not parse is skipped; the next good one applies.
        updateFile("config.json", """{"idioms": {"us": {"refetchSectionsAndConfigJSONBackgroundDuration": "soon"}}}""")
        updateFile("config.json", """{"idioms": {"us": {"refetchSectionsAndConfigJSONBackgroundDuration": 300}}}""")
        assertEquals(300L, config.refetchSectionsAndConfigJSONBackgroundDuration)
    }

    @Test
    fun serviceRegistryDropsExcludedAndTooNewServices() {
        files["services.json"] = """{"services": [
            {"id": "flipboard", "contentDomainURLs": ["flipboard.example"]},
            {"id": "facebook"},
            {"id": "older", "minAndroidVersion": "4.3.20"},
            {"id": "newer", "minAndroidVersion": "4.10"}]}"""
        // "facebook" is dropped though it names no minimum; "4.10" is compared as a version, above
        // "4.3.20", and only "newer" is over the running app's version.
        assertEquals(listOf("flipboard", "older"), ConfigServiceRegistry.servicesById.keys.toList())
        assertEquals(listOf("flipboard.example"), ConfigServiceRegistry.servicesByDomain.keys.toList())
        // Truncated JSON does not parse, so the registry keeps the previous list.
        updateFile("services.json", """{"services": [{"id": "rss"},""")
        assertEquals(listOf("flipboard", "older"), ConfigServiceRegistry.servicesById.keys.toList())
        updateFile("services.json", """{"services": [{"id": "rss"}, {"id": "podcasts"}]}""")
        // A good file replaces the whole list rather than adding to it.
        assertEquals(listOf("rss", "podcasts"), ConfigServiceRegistry.servicesById.keys.toList())
    }

    /**
     * Bumping the version makes the server's tag differ from the client's, so forceRefresh gets a
     * 200 with the new content.
     */
    private fun updateFile(name: String, content: String) {
        files[name] = content
        version++
        FlipboardManager.instance.getRemoteResource(name).forceRefresh()
    }
}
