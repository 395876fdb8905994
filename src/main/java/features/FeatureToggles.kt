package features

import flipboard.service.ConfigManager

/** Parts of screens that the server's config turns on. */
object FeatureToggles {
    @JvmStatic
    fun isNotificationSectionEnabled(): Boolean = ConfigManager.getConfig().enableMagazineNotifications
}
