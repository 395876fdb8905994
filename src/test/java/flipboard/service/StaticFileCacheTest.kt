/*
 * Tests StaticFileCache for the content guide against the local flap server of FlapServerRule. A
 * first load downloads the file, an expired copy is revalidated and kept on a 304, a copy deleted
 * from the cache directory is downloaded again although its validators remain in settings, and an
 * answer from a server lacking the header the cache checks for is refused without writing bytes.
 */
package flipboard.service

import com.sun.net.httpserver.HttpServer
import flapserver.FlapServerRule
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaticFileCacheTest {
    private val cache = StaticFileCache.getOrCreate(StaticFileInfo.CONTENT_GUIDE)

    @get:Rule
    val flap = FlapServerRule()

    @Test
    fun loadsFromTheServerAndKeepsTheCachedBytesOn304() {
            val first = cache.load().blockingFirst()
            // A fresh download comes back as FileBytesNoRefetch.
            assertTrue(first is FileBytesNoRefetch)
            assertTrue(String((first as FileBytesSource).getFileBytes()).startsWith("{\"editions\":[{\"locale\":\"en_US\""))

            // An expired copy is revalidated: the 304 keeps its bytes and restarts its clock.
            val cacheFile = FlipboardManager.instance.cacheDir.listFiles()!!.single()
            // An epoch modification time makes the cached copy count as expired, so the next load
            // revalidates it.
            cacheFile.setLastModified(0)
            val second = cache.load().blockingFirst()
            // The revalidated result is not a FileBytesNoRefetch, though its bytes match the first
            // download's.
            assertFalse(second is FileBytesNoRefetch)
            assertEquals(String(first.getFileBytes()), String((second as FileBytesSource).getFileBytes()))
            // The 304 resets the file's modification time to now.
            assertTrue(System.currentTimeMillis() - cacheFile.lastModified() < 60_000)
    }

    @Test
    fun aCachedCopyClearedFromTheCacheDirectoryIsDownloadedAgain() {
        // The validators in settings outlive the cache directory (which each test gets anew).
        cache.load().blockingFirst()
        // Only the bytes go; the validators kept in settings would still let a conditional request
        // get a 304 with nothing cached to keep.
        FlipboardManager.instance.cacheDir.listFiles()!!.forEach { it.delete() }
        cache.load().blockingFirst()
        // This load must be served by the copy the previous load downloaded again.
        val again = cache.load().blockingFirst()
        assertTrue(again is FileBytesSource && String(again.getFileBytes()).startsWith("{\"editions\":[{\"locale\":\"en_US\""))
    }

    @Test
    fun refusesAnAnswerWithoutTheServerHeader() {
        val portal = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        portal.createContext("/") { exchange ->
            val body = "<html>Sign in to the network</html>".toByteArray()
            // A plain 200 with HTML and no extra headers, as a sign-in page would send.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
            exchange.close()
        }
        portal.start()
        try {
            flipboardSettings.edit().putString(ServerUrls.FLAP_BASE_URL_KEY, "http://127.0.0.1:${portal.address.port}/").commit()
            assertTrue(cache.load().blockingFirst() is NoFileBytes)
            // The refused body is not written: no file in the cache directory has any bytes.
            assertFalse(FlipboardManager.instance.cacheDir.listFiles()!!.any { it.length() > 0 })
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            portal.stop(0)
        }
    }
}
