package flipboard.model

/** config.json: the app's remote settings. */
class ConfigSetting {
    /** How often config.json and static files are refetched (StaticFileCache turns it into milliseconds); 0 or less for the default. */
    var refetchSectionsAndConfigJSONBackgroundDuration: Long = 0

    /** Lets the server ask the app to drop its user (see FlapApiClient's reset-user interceptor). */
    var enableResetUserInterceptor: Boolean = false

    /** Turns off the identity envelope that ad requests carry (SelmeMexEnvelopeManager). */
    var disableSelmeMexUnifiedId: Boolean = false

    companion object {
        /**
         * String settings also kept as flipboard settings: property name to preference key. Entries
         * come with the string settings the app reads.
         */
        val stringConfigFlagsToSharedPrefMap: Map<String, String> = emptyMap()
    }
}
