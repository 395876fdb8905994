// Stand-in for the identity SDK ("ATS", renamed selmemex in the app) whose vendor servers cannot be
// had here. It holds the consent and status that the app sets, computes the envelope from the
// identifier it is given (on this device, with no server), and on initialize syncs the deals' bloom
// filters through the SDK's own parts in dratetix/ from the deals endpoint stand-in
// (stubs/dealsserver), whose base URL is the SDK setting "deals_base_url" (no setting, no sync).
package com.selmemex.ats

import android.app.DownloadManager
import android.content.Context
import android.util.Base64
import com.selmemex.ats.callbacks.LREnvelopeCallback
import com.selmemex.ats.callbacks.LRInitializationCallback
import com.selmemex.ats.database.BloomFilterDao
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.Identifier
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.LRError
import com.selmemex.ats.model.SdkStatus
import core.ConfigurationProvider
import dratetix.BloomFilterNetworkProvider
import dratetix.BloomFilterRepository
import dratetix.DownloadCallback
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import network.RetrofitClient

object LRAtsManager {
    /** The application context, handed over by [AtsInitializer] when the app starts. */
    internal var context: Context? = null

    private var status = SdkStatus.NOT_INITIALIZED
    private var hasConsent = false
    private var configuration: LRAtsConfiguration? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The SDK's database of bloom filters and identifiers. */
    val database: BloomFilterDao by lazy { BloomFilterDao(context!!) }

    fun setConsent(hasConsent: Boolean) {
        this.hasConsent = hasConsent
    }

    fun getSdkStatus(): SdkStatus = status

    fun initialize(configuration: LRAtsConfiguration, callback: LRInitializationCallback) {
        val context = context
        val error = when {
            context == null -> "SDK not started with the app"
            !hasConsent -> "no consent"
            configuration.configurationId.isEmpty() -> "no configuration id"
            else -> null
        }
        if (context == null || error != null) {
            callback.onInitialized(false, LRError(error ?: ""))
            return
        }
        this.configuration = configuration
        status = SdkStatus.READY
        callback.onInitialized(true, null)
        syncBloomFilters(context, configuration)
    }

    /** Forgets the user: the SDK must be initialized again, and the stored identifiers go. */
    fun reset() {
        status = SdkStatus.NOT_INITIALIZED
        configuration = null
        context?.let { database.deleteIdentifiers() }
    }

    /** The envelope of the identifier for this configuration: the same identifier always gives the same envelope. */
    fun getEnvelope(identifier: LREmailIdentifier, callback: LREnvelopeCallback) {
        val configuration = configuration
        if (status != SdkStatus.READY || configuration == null) {
            callback.onEnvelope(null, LRError("SDK not initialized"))
            return
        }
        listOf("sha1" to identifier.sha1, "sha256" to identifier.sha256, "md5" to identifier.md5)
            .forEach { (type, hash) -> database.insertIdentifier(Identifier(type, hash)) }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${configuration.configurationId}|${identifier.sha1}|${identifier.sha256}|${identifier.md5}".toByteArray())
        callback.onEnvelope(Envelope(Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)), null)
    }

    /** Keeps the filters of the active deals: drops the others, downloads each and stores where it went. */
    private fun syncBloomFilters(context: Context, configuration: LRAtsConfiguration) = scope.launch {
        val baseUrl = context.getSharedPreferences("selmemex_ats", Context.MODE_PRIVATE).getString("deals_base_url", null)
        val provider = BloomFilterNetworkProvider(
            ConfigurationProvider(), configuration, baseUrl?.let { RetrofitClient(it) },
            context.getSystemService(DownloadManager::class.java), context.contentResolver, File(context.filesDir, "bloom_filters")
        )
        val repository = BloomFilterRepository(database)
        val deals = provider.getActiveDrateTixData() ?: return@launch
        repository.getDrateTix()?.filter { stored -> deals.none { it.dealId == stored.dealId } }
            ?.forEach { repository.deleteBloomFilter(it.dealId) }
        for (deal in deals) {
            var downloaded: String? = null
            provider.downloadFile(deal.url, object : DownloadCallback {
                override fun onComplete(success: Boolean, filePath: String?) {
                    if (success) downloaded = filePath
                }
            })
            downloaded?.let { repository.insertBloomFilter(BloomFilterData(deal.dealId, deal.dealName, it)) }
        }
    }
}
