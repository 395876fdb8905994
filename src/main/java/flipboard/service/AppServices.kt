package flipboard.service

import android.app.Application

/** Sets up the app's services at start. */
object AppServices {
    @JvmStatic
    fun initialize(application: Application) {
        FlipboardManager.instance = FlipboardManager(application)
    }
}
