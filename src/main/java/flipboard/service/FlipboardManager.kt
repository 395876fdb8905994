package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.text.format.DateUtils
import flipboard.util.FlipLog
import java.io.File
import java.util.Locale
import java.util.Timer

/** The app's central state, set up once at start by [AppServices.initialize]. */
class FlipboardManager(val context: Context) {
    val appVersion: String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    val log: FlipLog
        get() = FlipLog.main

    val assets: AssetManager
        get() = context.assets

    /** The app's settings; remote resources keep their validators here. */
    val preferences: SharedPreferences
        get() = flipboardSettings

    /** The device's country, lowercase ("us"): picks the overrides under "idioms" in config.json. */
    val idiom: String
        get() = Locale.getDefault().country.lowercase(Locale.ROOT)

    /** Runs delayed work (resource refetches) on one background thread. */
    val timer = Timer("FlipboardManager", true)

    val refreshPolicy = RefreshPolicy(context)

    /** How old a downloaded remote resource may get before it is fetched again. */
    val remoteRefreshInterval: Long = DateUtils.HOUR_IN_MILLIS

    val resourceClient = ResourceClient()

    /** Where remote resources are downloaded to. */
    val resourceDirectory: File by lazy { File(context.filesDir, "resources").apply { mkdirs() } }

    private val remoteResources = HashMap<String, RemoteResource>()

    /** The one RemoteResource of [name]; the first request of a name starts its fetch. */
    fun getRemoteResource(name: String): RemoteResource {
        synchronized(remoteResources) {
            remoteResources[name]?.let { return it }
            val resource = RemoteResource(name)
            remoteResources[name] = resource
            resource.refresh()
            return resource
        }
    }

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardManager
    }
}
