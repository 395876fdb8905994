package flipboard.model

/** config.json: the app's remote settings. */
class ConfigSetting {
    /** How often config.json and static files are refetched (StaticFileCache turns it into milliseconds); 0 or less for the default. */
    var refetchSectionsAndConfigJSONBackgroundDuration: Long = 0

    /** Lets the server ask the app to drop its user (see FlapApiClient's reset-user interceptor). */
    var enableResetUserInterceptor: Boolean = false

    /** Turns off the identity envelope that ad requests carry (SelmeMexEnvelopeManager). */
    var disableSelmeMexUnifiedId: Boolean = false

    /** The lowest app version that uses the deep-link SDK; kept as a setting for BranchProviderFactory. */
    var enableBranchSdkMinAppVersion: String? = null

    /** The shortest password a new account may have. */
    var passwordMinLength: Int = 6

    /** The pages that the login screen links to: account help, the terms of use and the privacy policy. */
    var accountHelpURLString: String? = null
    var termsOfUseURLString: String? = null
    var privacyPolicyURLString: String? = null

    companion object {
        /**
         * String settings also kept as flipboard settings: property name to preference key. Entries
         * come with the string settings the app reads.
         */
        val stringConfigFlagsToSharedPrefMap: Map<String, String> = mapOf(
            "enableBranchSdkMinAppVersion" to "pref_key_config_string_enable_branch_sdk_min_app_version"
        )
    }
}
