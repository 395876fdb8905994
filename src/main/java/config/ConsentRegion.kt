package config

import flipboard.service.FlipboardManager

/** Which privacy laws the app asks consent for, by the device's country. */
object ConsentRegion {
    /** The EU, the rest of the EEA and the UK. */
    private val gdprCountries = setOf(
        "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu",
        "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "is", "li", "no", "gb"
    )

    @JvmStatic
    fun isGdprEnabled(): Boolean = FlipboardManager.instance.idiom in gdprCountries

    @JvmStatic
    fun isCcpaEnabled(): Boolean = FlipboardManager.instance.idiom == "us"

    /** Debug runs use the consent vendor's staging campaigns. */
    @JvmStatic
    fun useStagingEnvironment(): Boolean = DebugFlags.isDebug
}
