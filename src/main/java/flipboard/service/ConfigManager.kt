package flipboard.service

import flipboard.model.ConfigSetting

/** The app's remote configuration: config.json, as [config] loads it. */
object ConfigManager {
    @JvmStatic
    fun getConfig(): ConfigSetting = config
}
