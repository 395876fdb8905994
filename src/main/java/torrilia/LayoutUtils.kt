package torrilia

import flipboard.service.FlipboardManager

object LayoutUtils {
    /** The device's user agent with the app's package and version added, so the server knows the app. */
    @JvmStatic
    fun formatAndroidUserAgent(userAgent: String): String {
        val manager = FlipboardManager.instance
        return "$userAgent ${manager.context.packageName}/${manager.appVersion}"
    }
}
