package flipboard.service

/** Where the app's servers are: a setting, so that a run can point them at this machine. */
object ServerUrls {
    /** The flap base URL's setting: the override of [FlapOverrides]'s debug dialog. */
    const val FLAP_BASE_URL_KEY = "pref_key_flap_base_url_override"

    /** [FlapOverrides]'s base URL, always ending in "/", so paths can be appended. */
    @JvmStatic
    fun getFlapBaseUrl(): String = FlapOverrides.getBaseUrl().let { if (it.endsWith("/")) it else "$it/" }
}
