/*
 * Keeps a local copy of a server-provided static file, fetching it when refresh is on and the copy
 * is missing or stale, and otherwise falling back to the cached file or a bundled asset.
 * getOrCreate hands out one instance per StaticFileInfo. setupCacheFile names the cache file from
 * filename, language, edition and app version, and deletes the previous file when that name
 * changes. fetchFromNetwork sends a conditional request with the stored ETag and Last-Modified
 * values, saves a 200 body through a temp file and records validators in flipboardSettings. load
 * is the entry point and reruns setupCacheFile first, so a locale or version change is seen before
 * the freshness check.
 */
package flipboard.service

import android.util.Log
import okio.sink
import flipboard.util.FlipLog
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.core.Observable

internal class StaticFileCache(private val staticFileInfo: StaticFileInfo) {

    /**
     * These three preference keys are scoped by filename, so each static file keeps its own
     * validators and last cache key.
     */
    private val etagKey: String = "ETag-${staticFileInfo.filename}"
    private val lastModifiedKey: String = "LastModified-${staticFileInfo.filename}"
    private val cacheKeyPrefKey: String = "CacheKey-${staticFileInfo.filename}"
    /**
     * Both lateinit fields are assigned by setupCacheFile, which init runs, so they are set before
     * any other method reads them.
     */
    private lateinit var cacheKey: String
    private lateinit var cacheFile: File

    companion object {
        val logger: FlipLog = FlipLog.create("static", false)
        /**
         * Entries are added by getOrCreate and never removed here, so each enum constant maps to a
         * single instance.
         */
        private val instances = LinkedHashMap<StaticFileInfo, StaticFileCache>()

        fun getOrCreate(staticFileInfo: StaticFileInfo): StaticFileCache {
            return instances.getOrPut(staticFileInfo) { StaticFileCache(staticFileInfo) }
        }
    }

    init {
        setupCacheFile()
    }

    /**
     * The content guide follows the language chosen through FilterConverter; other files use the
     * device's default locale.
     */
    private fun getLanguage(): String {
        return if (staticFileInfo == StaticFileInfo.CONTENT_GUIDE) {
            FilterConverter.getLanguage()
        } else {
            Locale.getDefault().language
        }
    }

    private fun getEdition(): String {
        return if (staticFileInfo == StaticFileInfo.CONTENT_GUIDE) {
            FilterConverter.getContentGuideLocale()
        } else {
            app.di.LocaleManager.getCurrentLocale()
        }
    }

    /**
     * Interval is the configured seconds in milliseconds, or one hour when the setting is zero or
     * negative; daily refresh mode raises it to at least 24 hours. Example: a setting of 1800
     * gives 1,800,000 ms, which daily mode raises to 86,400,000 ms. Age is measured from the
     * file's modification time, which a 304 response resets.
     */
    private fun isCacheExpired(): Boolean {
        val configCheckDuration = if (config.refetchSectionsAndConfigJSONBackgroundDuration > 0) TimeUnit.SECONDS.toMillis(config.refetchSectionsAndConfigJSONBackgroundDuration) else 60 * 60 * 1000L
        val interval = if (FlipboardManager.instance.refreshPolicy.isDailyRefreshMode) Math.max(configCheckDuration, 24 * 60 * 60 * 1000L) else configCheckDuration
        val cacheFileAge = System.currentTimeMillis() - cacheFile.lastModified()
        return cacheFileAge >= interval
    }

    /**
     * Prefers the cached file, then the bundled asset, and returns null when neither exists or
     * reading throws IOException.
     */
    private fun loadFromDisk(): ByteArray? {
        return try {
            val stream: InputStream = when {
                cacheFile.exists() -> FileInputStream(cacheFile)
                staticFileInfo.bundledAssetPath != null -> FlipboardManager.instance.assets.open(staticFileInfo.bundledAssetPath)
                else -> return null
            }

            // The buffer is sized from available(), then filled completely by readFully.
            stream.use { inputStream ->
                ByteArray(inputStream.available()).apply {
                    DataInputStream(inputStream).readFully(this)
                }
            }
        } catch (ex: IOException) {
            if (logger.isEnabled) {
                Log.d(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "[${staticFileInfo.filename}] Failed to load ${if (cacheFile.exists()) "cached" else "bundled"} file", ex)
            }
            null
        }
    }

    /**
     * Runs on construction and again on every load, so the cache file follows the current
     * language, edition and app version.
     */
    private fun setupCacheFile() {
        if (logger.isEnabled) {
            Log.d(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "[${staticFileInfo.filename}] setting up cache file for lang=${getLanguage()}, locale=${getEdition()}, version=${FlipboardManager.instance.flapClient.getAppVersion()}")
        }

        // include language, locale, and app version in the cache filename
        cacheKey = encoding.FileNames.fromUrl("${staticFileInfo.filename}-${getLanguage()}-${getEdition()}-${FlipboardManager.instance.flapClient.getAppVersion()}")
        cacheFile = File(FlipboardManager.instance.cacheDir, cacheKey)

        // The stored key is written only after a successful 200 fetch, so it names the file
        // actually on disk.
        val oldCacheKey = flipboardSettings.getString(cacheKeyPrefKey, null)
        // a stored cache key that differs from the current one means an old cache file: clear its etag and delete it
        if (oldCacheKey != null && oldCacheKey != cacheKey) {
            if (logger.isEnabled) {
                Log.d(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "[${staticFileInfo.filename}] Old cache file found, deleting...")
            }
            val edit = flipboardSettings.edit()
            // Dropping the validators stops the next request from being conditional, which could
            // otherwise get a 304 for a file that no longer exists.
            edit.remove(etagKey)
            edit.remove(lastModifiedKey)
            edit.remove(cacheKeyPrefKey)
            edit.apply()
            val oldFile = File(FlipboardManager.instance.cacheDir, oldCacheKey)
            oldFile.delete()
        }
    }

    /**
     * Both validators are null before the first successful fetch, so that request is
     * unconditional.
     */
    private fun fetchFromNetwork(): Observable<RefetchSchedule> {
        val etag = flipboardSettings.getString(etagKey, null)
        val lastModified = flipboardSettings.getString(lastModifiedKey, null)
        return util.CollectionUtil.subscribeOnIo(FlipboardManager.instance.flapClient.getFlapService().getStaticFileWithParams(staticFileInfo.filename, etag, lastModified, getLanguage(), getEdition(), staticFileInfo.extraParams)).map(object : io.reactivex.rxjava3.functions.Function<retrofit2.Response<okhttp3.ResponseBody>, RefetchSchedule> {
            override fun apply(response: retrofit2.Response<okhttp3.ResponseBody>): RefetchSchedule {
                // A response without either Flipboard header is rejected before its body is read;
                // the exception then reaches onErrorReturn below.
                if (!response.headers().names().contains("X-Flipboard-Server") && !response.headers().names().contains("x-amz-meta-flipboard")) {
                    // if the response is not from a Flipboard server it was likely captured by a login portal
                    throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
                } else {
                    (response.body() ?: response.errorBody())?.use { responseBody ->
                        when (response.code()) {
                            HttpURLConnection.HTTP_OK -> {

                                // The body goes to a sibling temp file first, so a failed download
                                // never replaces a good cache file with a partial one.
                                val tempFile = File(cacheFile.toString() + ".temp")
                                tempFile.sink().use { tempFileSink: okio.Sink ->
                                    responseBody.source().readAll(tempFileSink)
                                }

                                // The old file is removed before renaming, because File.renameTo
                                // may fail when the target exists.
                                if (cacheFile.exists()) {
                                    cacheFile.delete()
                                }

                                if (!tempFile.renameTo(cacheFile)) {
                                    throw IOException("Couldn't rename $tempFile to $cacheFile")
                                }

                                // Headers missing from this response are removed rather than kept,
                                // so validators from an earlier version are never sent with the
                                // new file.
                                val edit = flipboardSettings.edit()
                                val etagHeader = response.headers().get("Etag")
                                if (etagHeader != null) {
                                    edit.putString(etagKey, etagHeader)
                                } else {
                                    edit.remove(etagKey)
                                }

                                val lastModifiedHeader = response.headers().get("Last-Modified")
                                if (lastModifiedHeader != null) {
                                    edit.putString(lastModifiedKey, lastModifiedHeader)
                                } else {
                                    edit.remove(lastModifiedKey)
                                }

                                // Recording the current key lets a later setupCacheFile detect a
                                // language, edition or version change and delete this file.
                                edit.putString(cacheKeyPrefKey, cacheKey)
                                edit.apply()

                                if (logger.isEnabled) {
                                    Log.d(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "[${staticFileInfo.filename}] File fetched")
                                }
                                return FileBytesNoRefetch(loadFromDisk()!!)
                            }
                            HttpURLConnection.HTTP_NOT_MODIFIED -> {
                                // Without the file on disk the stored validators describe nothing,
                                // so they are dropped and the next request is unconditional.
                                if (!cacheFile.exists()) {
                                    flipboardSettings.edit().remove(etagKey).remove(lastModifiedKey).apply()
                                    throw IOException("Not modified, but $cacheFile is missing")
                                }
                                if (logger.isEnabled) {
                                    Log.d(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "[${staticFileInfo.filename}] File fetched, but not modified")
                                }
                                // Touching the file restarts the expiry clock in isCacheExpired,
                                // so a confirmed-unchanged copy is not refetched until the next
                                // interval.
                                cacheFile.setLastModified(System.currentTimeMillis())
                                return FileBytesSource(loadFromDisk()!!, false)
                            }
                            // Status 418 carries an X-Flipboard-Reason message; a missing or blank
                            // reason falls back to a fixed maintenance text.
                            418 -> {
                                var message = response.headers().get("X-Flipboard-Reason")
                                if (message == null || message.isBlank()) {
                                    message = "Service down for maintenance"
                                }

                                throw IOException(message)
                            }
                            else -> throw IOException("Unexpected HTTP response")
                        }
                    } ?: throw IllegalStateException("Response body is null")
                }
            }
        }).onErrorReturn { e ->
            if (cacheFile.exists() || staticFileInfo.bundledAssetPath != null) {
                if (logger.isEnabled) {
                    Log.d(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "[${staticFileInfo.filename}] Failed to fetch file, using ${if (cacheFile.exists()) "old cached" else "bundled"} copy", e)
                }
                FileBytesSource(loadFromDisk()!!, true)
            } else {
                if (logger.isEnabled) {
                    Log.d(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "[${staticFileInfo.filename}] Failed to fetch file, with no other copies available :(", e)
                }
                NoFileBytes()
            }
        }
    }

    /**
     * Fetches only when refresh is on and the cache file is missing or expired; otherwise it
     * serves the cached file, then the bundled asset. Example: refresh on, a two-hour-old file and
     * a one-hour interval go to the network. With refresh off and no cached file, CONTENT_GUIDE
     * has no bundled path and yields NoFileBytes.
     */
    fun load(): Observable<out RefetchSchedule> {
        // Running this first also clears a stale file from an older key before the existence
        // checks below.
        setupCacheFile()
        val refetchOnlineResources = FlipboardManager.instance.refreshPolicy.isRefreshOn
        if (refetchOnlineResources && (!cacheFile.exists() || isCacheExpired())) {
            // need to fetch file
            return fetchFromNetwork()
        } else if (cacheFile.exists() || staticFileInfo.bundledAssetPath != null) {
            // fall back to old file
            if (logger.isEnabled) {
                Log.d(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "[${staticFileInfo.filename}] Using ${if (cacheFile.exists()) "cached" else "bundled"} copy (network available = ${FlipboardManager.instance.refreshPolicy.isRefreshOn}, cache file exists = ${cacheFile.exists()}, cache file expired = ${isCacheExpired()}, bundled file exists = ${staticFileInfo.bundledAssetPath != null})")
            }
            return Observable.just(FileBytesSource(loadFromDisk()!!, true))
        } else {
            // no internet connection, and no old file availabe :(
            if (logger.isEnabled) {
                Log.d(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "[${staticFileInfo.filename}] No network and no copies available :(")
            }
            return Observable.just(NoFileBytes())
        }
    }
}
