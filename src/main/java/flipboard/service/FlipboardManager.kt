package flipboard.service

import android.content.Context
import android.content.res.Configuration
import flipboard.model.ConfigService
import androidx.core.content.pm.PackageInfoCompat
import java.util.UUID
import kotlin.math.sqrt
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.content.res.AssetManager
import android.graphics.Typeface
import android.text.format.DateUtils
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import java.io.File
import java.util.Locale
import java.util.Timer

/** The app's central state, set up once at start by [AppServices.initialize]. */
class FlipboardManager(val context: Context) {
    private val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    val appVersion: String = packageInfo.versionName ?: ""
    val versionCode: Long = PackageInfoCompat.getLongVersionCode(packageInfo)

    /** The briefing edition of the app is the same code under its own package name. */
    val isBriefingPlus: Boolean = context.packageName.endsWith(".briefingplus")

    /** "apad" on a screen of 600dp and more at its smallest side, "aphone" below. */
    val devicePrefix: String
        get() = if (context.resources.configuration.smallestScreenWidthDp >= 600) "apad" else "aphone"

    /** Phones (the "aphone" prefix) show sheets from the bottom where tablets show dialogs. */
    val useBottomSheet: Boolean
        get() = devicePrefix == "aphone"

    val isTablet: Boolean
        get() = devicePrefix == "apad"

    /** A television: the app is shown on a TV's screen. */
    val isTV: Boolean
        get() = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    /** The service of services.json with this id; an unknown id gets a bare service of that id. */
    fun getServiceById(id: String?): ConfigService =
        ConfigServiceRegistry.servicesById[id] ?: ConfigService().apply { this.id = id ?: "flipboard" }

    /** The diagonal of the screen in inches. */
    val screenSizeInches: Double
        get() {
            val metrics = context.resources.displayMetrics
            val width = metrics.widthPixels / metrics.xdpi
            val height = metrics.heightPixels / metrics.ydpi
            return sqrt((width * width + height * height).toDouble())
        }

    /** This install's device id, made once and kept out of backups. */
    val udid: String by lazy { storedId("udid") }

    /** This install's tracking id, made once like [udid]. */
    val tuuid: String by lazy { storedId("tuuid") }

    val httpManager: HttpManager by lazy { HttpManager() }

    val flapClient: FlapApiClient by lazy { FlapApiClient() }

    val socialClient: SocialClient by lazy { SocialClient() }

    /** The signed-in user, or the anonymous one; its id is kept in the user settings. */
    val user: User
        get() = currentUser ?: loadUser().also { currentUser = it }
    private var currentUser: User? = null

    /** Drops the stored user and starts over with an anonymous one. */
    fun resetUser() {
        userSettings.edit().clear().commit()
        currentUser = null
    }

    private fun loadUser() = User(userSettings.getString(User.UID_KEY, null) ?: User.ANONYMOUS_UID)

    private fun storedId(key: String): String {
        noBackupSettings.getString(key, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        noBackupSettings.edit().putString(key, id).apply()
        return id
    }

    val log: FlipLog
        get() = FlipLog.main

    val assets: AssetManager
        get() = context.assets

    /** Where static files are cached. */
    val cacheDir: File
        get() = context.cacheDir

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

    /** Settings screens show but change nothing; nothing turns it on in this build. */
    val isReadOnly: Boolean = false

    /** Logs that a settings screen opened, and from where. */
    fun logSettingsOpened(navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Runs [runnable] on the main thread, after what is already queued there. */
    fun postOnMainThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    /** The typefaces of the app's text. */
    val typeface: Typeface = Typeface.DEFAULT
    val boldTypeface: Typeface = Typeface.DEFAULT_BOLD

    /** Whether a two-finger pinch closes a full-screen item (the YouTube player); no setting turns it off. */
    fun isPinchGestureEnabled() = true

    /** A screen is done with [section]; the user keeps it, so no screen holds anything of it. */
    fun releaseSection(section: Section?, owner: Any?) {}

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardManager
    }
}
