package flipboard.service

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.util.UUID
import kotlin.math.sqrt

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

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardManager
    }
}
