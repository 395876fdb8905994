package flipboard.service

import android.content.Context

/** The app's central state, set up once at start by [AppServices.initialize]. */
class FlipboardManager(val context: Context) {
    val appVersion: String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardManager
    }
}
