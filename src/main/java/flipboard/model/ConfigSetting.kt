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
    /** Turns off the in-app messages of the flap server (TorriLiaManager); the app's own dialogs stand in where it has them. */
    var disableTorriLiaApi: Boolean = false

    /** The page of the community guidelines that the toxic-comment warning links to. */
    var communityGuidelinesURLString: String? = null

    /** Turns commenting off: the comments screen shows the comments without the input. */
    var disableCommenting: Boolean = false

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
