/*
 * Downloads bloom filter files through the Android DownloadManager and fetches the list of active
 * filters through a Retrofit API. downloadFile enqueues a hidden download with the SDK key
 * headers, then re-queries that download every 500 ms until it reaches a final state. On success,
 * copyDownloadedFile copies the content into fileDir and deleteDownloadedRows removes the
 * DownloadManager's copy, and only then does the callback get the internal path.
 * getActiveDrateTixData is separate: it keeps the last successful API body in activeDrateTix.
 */
package dratetix

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import com.selmemex.ats.model.BloomFilterResponse
import com.selmemex.ats.model.LRAtsConfiguration
import core.ConfigurationProvider
import core.ForegroundTracker
import kotlinx.coroutines.delay
import network.RetrofitClient
import util.FileUtils
import flipboard.util.FlipLog
import java.io.File

/**
 * One logger with the "dratetix" tag, shared by every method in this file.
 */
private val log = FlipLog.create("dratetix")

/**
 * Bloom filter network provider.
 *
 * @property configurationProvider ConfigurationProvider?
 * @property lrAtsConfiguration LRAtsConfiguration?
 * @property retrofitClient RetrofitClient?
 * @property downloadManager DownloadManager?
 * @property lrContentResolver ContentResolver?
 * @property fileDir File?
 * @property activeDrateTix List<BloomFilterResponse>?
 */
internal class BloomFilterNetworkProvider(
    private val configurationProvider: ConfigurationProvider?,
    private val lrAtsConfiguration: LRAtsConfiguration?,
    private val retrofitClient: RetrofitClient?,
    private val downloadManager: DownloadManager?,
    private val lrContentResolver: ContentResolver?,
    val fileDir: File?
) {
    // Null until getActiveDrateTixData first succeeds; a later failed fetch keeps the previous
    // list.
    var activeDrateTix: List<BloomFilterResponse>? = null
        private set

    /**
     * Downloads bloom filter bitmap file and returns it as callback to loading results.
     *
     * @param url String
     * @param callback DownloadCallback
     */
    @SuppressLint("Range")
    suspend fun downloadFile(
        url: String,
        callback: DownloadCallback
    ) {
        log.debug("Download started for: $url")

        val syncConfiguration = configurationProvider?.getConfiguration()?.syncConfiguration
        // Takes the text after the last '/'; for example "a/b/c.bf" gives "c.bf". A url with no
        // '/' gives lastIndexOf -1, so the whole url is used.
        val fileName = url.substring(url.lastIndexOf('/') + 1)

        log.debug("App in foreground: ${ForegroundTracker.isInForeground()}")

        // Metered networks are allowed only when the sync configuration enables mobile data, and a
        // missing configuration counts as false.
        val request: DownloadManager.Request = DownloadManager.Request(Uri.parse(url))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            .setTitle(fileName)
            .setDescription("Downloading")
            .setAllowedOverMetered(syncConfiguration?.useMobileNetwork ?: false)
            .setAllowedOverRoaming(true)

        // The server identifies the caller by these two headers, the same key and configuration ID
        // that getActiveDrateTixData sends.
        request.addRequestHeader("sdk-access-key", lrAtsConfiguration?.apiKey)
        request.addRequestHeader("sdkConfigId", lrAtsConfiguration?.configurationId)

        // setRequiresDeviceIdle needs API 24; when background sync is enabled, the download waits
        // for an idle device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresDeviceIdle(syncConfiguration?.isBackgroundSyncEnabled ?: false)
                .setRequiresCharging(false)
        }
        // Without a download manager the id is -1, the first query yields a null cursor, and the
        // loop reports failure at once.
        val downloadId = downloadManager?.enqueue(request) ?: -1L
        // Holds the last percentage seen, so progress is logged only when it rises.
        var lastProgressLogged = 0
        // Shared by the paused and pending branches and never cleared, even after the download is
        // running.
        var hasWaited = false
        var isDownloadFinished = false

        while (!isDownloadFinished) {
            // Each pass gets a fresh cursor, and the finally block closes it.
            val cursor = downloadManager?.query(DownloadManager.Query().setFilterById(downloadId))

            try {
                // The loop re-queries the same download until a terminal status ends it. Without a
                // download manager, or once its row is gone, there is nothing left to wait for.
                if (cursor == null || !cursor.moveToFirst()) {
                    callback.onComplete(false, null)
                    return
                }

                val downloadStatus: Int = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                when (downloadStatus) {
                    DownloadManager.STATUS_PAUSED -> {
                        log.debug("Download paused")
                        // For example, pending, then paused, reports failure after about one
                        // second: the first wait sets hasWaited, and the second one ends the loop.
                        delay(500)
                        // Polling stops, as a failure, once a paused or pending state is seen a
                        // second time
                        if (hasWaited) {
                            isDownloadFinished = true
                            callback.onComplete(false, null)
                        }
                        hasWaited = true
                    }
                    DownloadManager.STATUS_PENDING -> {
                        log.debug("Download pending")
                        delay(500)
                        if (hasWaited) {
                            isDownloadFinished = true
                            callback.onComplete(false, null)
                        }
                        hasWaited = true
                    }
                    DownloadManager.STATUS_RUNNING -> {
                        val totalBytes: Long =
                            cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

                        if (totalBytes > 0) {
                            val downloadedBytes: Long =
                                cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                            // Integer division truncates, so 512 of 2048 bytes gives 25, and 2047
                            // of 2048 gives 99.
                            val progress = (downloadedBytes * 100 / totalBytes).toInt()

                            if (lastProgressLogged < progress) {
                                lastProgressLogged = progress
                                log.debug("Downloaded: $lastProgressLogged%")
                                log.debug("File size: $totalBytes B")
                            }

                            lastProgressLogged = progress
                        }
                        // Sets the polling interval for a running download; an unknown total size
                        // still waits here.
                        delay(500)
                    }
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        isDownloadFinished = true
                        log.debug("Download finished for: $url")
                        // The copy must finish before the callback, because the path passed on
                        // points at the copied file in fileDir.
                        copyDownloadedFile(cursor, fileName)
                        callback.onComplete(true, File(fileDir, fileName).path)
                        return
                    }
                    DownloadManager.STATUS_FAILED -> {
                        isDownloadFinished = true
                        log.debug("Download failed.")
                        callback.onComplete(false, null)
                        return
                    }
                }
            } catch (exception: Exception) {
                // Any exception, such as a missing column or a failed copy, reports failure and
                // ends the loop instead of propagating.
                log.error("Bloom filter download failed. ${exception.message}")
                callback.onComplete(false, null)
                isDownloadFinished = true
            } finally {
                // Runs on every pass, including the early returns.
                cursor?.close()
            }
        }
    }

    /**
     * Fetches list of active bloom filters for the current configuration.
     *
     * @return List<BloomFilterResponse>
     */
    suspend fun getActiveDrateTixData(): List<BloomFilterResponse>? {
        log.debug("Active deals fetching started...")

        return try {
            // With no retrofit client, result stays null and the else branch returns null. A
            // missing configuration ID is sent as an empty string.
            val api = retrofitClient?.createBloomFilterApi()
            val result = api?.getActiveDeals(
                lrAtsConfiguration?.apiKey,
                lrAtsConfiguration?.configurationId ?: ""
            )

            // A null or non-2xx response returns null and leaves activeDrateTix unchanged.
            if (result != null && result.isSuccessful) {
                // A successful response can still have a null body, and that null replaces the
                // cached list.
                activeDrateTix = result.body()
                log.debug("Active deals fetched: $activeDrateTix")
                activeDrateTix
            } else {
                log.error("Error while fetching active bloom filters. ${result?.message()}")
                null
            }
        } catch (exception: Exception) {
            // Network and parsing errors also return null without touching activeDrateTix.
            log.error("Error while fetching active bloom filters. ${exception.message}")
            null
        }
    }

    /**
     * Copies downloaded bloom filter from external content storage to internal storage.
     *
     * @param cursor Cursor
     * @param fileName String
     */
    @SuppressLint("Range")
    private fun copyDownloadedFile(
        cursor: Cursor,
        fileName: String
    ) {
        // moveToFirst puts the cursor back on the download's row, and the status check keeps the
        // copy to completed downloads.
        if (cursor.moveToFirst()
            && DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
        ) {
            val downloadedUri: Uri =
                Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))

            // When fileDir is null the comparison is null, not false, so nothing is created and
            // File(null, fileName) becomes a relative path.
            if (fileDir?.exists() == false) {
                fileDir.mkdir()
            }
            val targetFile = File(fileDir, fileName)
            // The local URI is opened through the content resolver, which can read the download
            // manager's storage.
            val inputStream = lrContentResolver?.openInputStream(downloadedUri)
            FileUtils.copyFile(targetFile, inputStream)
            // The public copy is removed only after the copy into fileDir, so the internal file is
            // the one left.
            deleteDownloadedRows(downloadedUri)
        }
    }

    /**
     * Removes bloom filter file and row from a download manager.
     *
     * @param downloadedUri Uri
     */
    private fun deleteDownloadedRows(downloadedUri: Uri) {
        try {
            // delete returns the number of rows removed. Failures are logged and never reach
            // downloadFile.
            log.debug("Rows deleted: ${lrContentResolver?.delete(downloadedUri, null, null)}, $downloadedUri")
        } catch (exception: Exception) {
            log.error("BF file delete failed. ${exception.message}")
        }
    }
}
