package util

import android.content.Context
import android.webkit.WebSettings
import config.DebugFlags

object ScreenUtil {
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
