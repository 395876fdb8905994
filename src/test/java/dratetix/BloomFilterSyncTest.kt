/*
 * Tests the bloom filter sync against local flap and deals servers. The first test runs the app's
 * startup initializers, sets an account and waits for an envelope id. It then completes each
 * queued download by hand and waits for the repository to hold both filters with the exact bytes
 * served. The second test drives BloomFilterNetworkProvider directly, leaves its download pending
 * and expects a failure callback. DownloadManager under Robolectric only queues requests, so
 * nextRequest finds them and download serves them.
 */
package dratetix

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import app.selmemex.SelmeMexEnvelopeManager
import com.selmemex.ats.LRAtsManager
import dealsserver.DealsServerRule
import flapserver.FlapServerRule
import flipboard.service.Account
import flipboard.service.FlipboardManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.idleUntilValue

@RunWith(RobolectricTestRunner::class)
class BloomFilterSyncTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val downloads = app.getSystemService(DownloadManager::class.java)
    /**
     * lazy defers reading LRAtsManager.database until the first use, which comes after the test
     * has run the SDK's setup.
     */
    private val repository by lazy { BloomFilterRepository(LRAtsManager.database) }
    @get:Rule
    val flap = FlapServerRule()
    @get:Rule
    val deals = DealsServerRule()

    @Test
    fun repositoryStoresWhatTheDownloadsBrought() {
        // the identity SDK starts with the app and syncs the deals' filters once the app initializes it
        Robolectric.setupContentProvider(InitializationProvider::class.java, "flipboard.core.androidx-startup")
        FlipboardManager.instance.user.setAccount(Account("flipboard", "reader@example.com"))
        SelmeMexEnvelopeManager.observeEnvelopeId().blockingFirst()

        // Each file is served in turn; nextRequest idles until that request has been queued.
        val outdoor = download(nextRequest("outdoor.bf"))
        val travel = download(nextRequest("travel.bf"))

        // takeIf returns null until two rows are stored, so idleUntilValue keeps idling until both
        // filters are in.
        val stored = idleUntilValue { runBlocking { repository.getDrateTix() }?.takeIf { it.size == 2 } }
        assertEquals(listOf("outdoor", "travel"), stored.map { it.dealId }.sorted())
        assertEquals(256, outdoor.size)
        // The file at the stored path must hold exactly the bytes that were served.
        assertArrayEquals(outdoor, File(runBlocking { repository.getBloomFilter("outdoor") }!!.filePath).readBytes())
        assertArrayEquals(travel, File(runBlocking { repository.getBloomFilter("travel") }!!.filePath).readBytes())
    }

    @Test
    fun downloadStillPendingAfterAWaitEndsWithTheFailureCallback() {
        val provider = BloomFilterNetworkProvider(null, null, null, downloads, app.contentResolver, app.filesDir)
        val result = CompletableFuture<Pair<Boolean, String?>>()
        // downloadFile runs on its own thread because runBlocking would otherwise block the test
        // thread, which meanwhile has to find the request and set its status.
        thread {
            runBlocking {
                provider.downloadFile("${deals.server.baseUrl}v1/filters/outdoor.bf", object : DownloadCallback {
                    override fun onComplete(success: Boolean, filePath: String?) {
                        result.complete(success to filePath)
                    }
                })
            }
        }
        // Setting STATUS_PENDING leaves the download unfinished, so the provider must give up and
        // call onComplete(false, null).
        shadowOf(shadowOf(downloads).getRequest(nextRequest("outdoor.bf"))).status = DownloadManager.STATUS_PENDING
        // get waits up to 5 seconds; if no callback comes, it throws a TimeoutException and the
        // test fails.
        assertEquals(false to null, result.get(5, TimeUnit.SECONDS))
    }

    /** The id of the queued download of the file [name]. */
    private fun nextRequest(name: String): Long = idleUntilValue {
        // Scans all queued rows for one whose URI ends with name. Returning null keeps
        // idleUntilValue polling until that request exists.
        downloads.query(DownloadManager.Query()).use { rows ->
            generateSequence { if (rows.moveToNext()) rows.getLong(rows.getColumnIndex(DownloadManager.COLUMN_ID)) else null }
                .firstOrNull { shadowOf(shadowOf(downloads).getRequest(it)).uri.lastPathSegment == name }
        }
    }

    /** DownloadManager under Robolectric only queues: this does the system download service's part. */
    private fun download(id: Long): ByteArray {
        val request = shadowOf(downloads).getRequest(id)
        // The URL is fetched with the request's own headers, as the system download service would
        // send them.
        val connection = URL(shadowOf(request).uri.toString()).openConnection() as HttpURLConnection
        shadowOf(request).requestHeaders.forEach { connection.setRequestProperty(it.first, it.second) }
        val bytes = connection.inputStream.use { it.readBytes() }
        // Each id gets its own file under cacheDir, so two downloads never overwrite each other.
        val file = File(app.cacheDir, "download-$id").apply { writeBytes(bytes) }
        request.setDestinationUri(Uri.fromFile(file))
        // The status is set last, so the provider can only see success once the file and
        // destination are in place.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        return bytes
    }

}
