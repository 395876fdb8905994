package util

import android.content.Context
import android.util.DisplayMetrics
import android.webkit.WebSettings
import config.DebugFlags

/** Screen and device helpers; the application keeps [enabled] and [displayMetrics] up to date. */
object ScreenUtil {
    @JvmStatic
    var enabled: Boolean = true

    @JvmStatic
    var displayMetrics: DisplayMetrics? = null

    /** Whether debug output is printed; follows [DebugFlags.isDebug]. */
    val DEBUG: Boolean
        get() = DebugFlags.isDebug

    /** The device's web user agent, or null with the error when the WebView cannot give it. */
    @JvmStatic
    fun getUserAgentPair(context: Context): Pair<String?, Throwable?> = try {
        WebSettings.getDefaultUserAgent(context) to null
    } catch (e: RuntimeException) {
        null to e
    }
}
