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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BloomFilterSyncTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    @get:Rule
    val flap = FlapServerRule()
    @get:Rule
    val deals = DealsServerRule()

    @Test
    fun bloomFilterRepositoryStoresWhatTheDownloadBrought() {
        // the identity SDK starts with the app and syncs the deals' filters once the app initializes it
        Robolectric.setupContentProvider(InitializationProvider::class.java, "flipboard.core.androidx-startup")
        FlipboardManager.instance.user.setAccount(Account("flipboard", "reader@example.com"))
        SelmeMexEnvelopeManager.observeEnvelopeId().blockingFirst()

        // DownloadManager under Robolectric only queues: this test does the system download service's part
        val downloads = app.getSystemService(DownloadManager::class.java)
        val id = waitFor { downloads.query(DownloadManager.Query()).use { if (it.moveToFirst()) it.getLong(it.getColumnIndex(DownloadManager.COLUMN_ID)) else null } }
        val request = shadowOf(downloads).getRequest(id)
        val connection = URL(shadowOf(request).uri.toString()).openConnection() as HttpURLConnection
        shadowOf(request).requestHeaders.forEach { connection.setRequestProperty(it.first, it.second) }
        val bytes = connection.inputStream.use { it.readBytes() }
        val downloaded = File(app.cacheDir, "download.bf").apply { writeBytes(bytes) }
        request.setDestinationUri(Uri.fromFile(downloaded))
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL

        val repository = BloomFilterRepository(LRAtsManager.database)
        val stored = waitFor { runBlocking { repository.getDrateTix() }?.takeIf { it.isNotEmpty() } }
        assertEquals(listOf("outdoor"), stored.map { it.dealId })
        assertEquals(256, bytes.size)
        assertArrayEquals(bytes, File(stored[0].filePath).readBytes())
        assertEquals(stored[0], runBlocking { repository.getBloomFilter("outdoor") })
    }

    private fun <T : Any> waitFor(read: () -> T?): T {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            read()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
