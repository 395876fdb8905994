package features

import flipboard.service.config

object CustomFeedFlags {
    /** A custom board is made in the custom feed builder, unless the config turns it off. */
    @JvmStatic
    fun isCustomFeedEnabled(): Boolean = !config.disableCustomFeed
}
