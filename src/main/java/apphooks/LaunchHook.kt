package apphooks

import android.app.Activity
import flipboard.service.FlipboardManager

object LaunchHook {
    const val LAUNCH_COUNT_KEY = "launch_count"

    /** Counts the app's launches into home (the startup prompts wait for a number of them). */
    @JvmStatic
    fun process(activity: Activity) {
        if (activity.isTaskRoot) {
            val prefs = FlipboardManager.instance.preferences
            prefs.edit().putInt(LAUNCH_COUNT_KEY, prefs.getInt(LAUNCH_COUNT_KEY, 0) + 1).apply()
        }
    }
}
