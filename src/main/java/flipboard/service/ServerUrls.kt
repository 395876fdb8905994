package flipboard.service

/** Where the app's servers are: a setting, so that a run can point them at this machine. */
object ServerUrls {
    const val FLAP_BASE_URL_KEY = "flap_base_url"
    private const val DEFAULT_FLAP_BASE_URL = "http://localhost:8600/"

    /** Always ends in "/", so paths can be appended. */
    @JvmStatic
    fun getFlapBaseUrl(): String = (flipboardSettings.getString(FLAP_BASE_URL_KEY, null) ?: DEFAULT_FLAP_BASE_URL).let { if (it.endsWith("/")) it else "$it/" }
}
