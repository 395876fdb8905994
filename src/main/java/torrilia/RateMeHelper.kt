package torrilia

import flipboard.service.ConfigManager

/** The rate-me prompt: ready once config names the store page to rate the app on; marked once the startup prompts let it show. */
object RateMeHelper {
    val isReady: Boolean
        get() = ConfigManager.getConfig().appRatingURL != null

    var isShown: Boolean = false
        private set

    fun markShown(shown: Boolean) {
        isShown = shown
    }
}
