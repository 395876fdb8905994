package flipboard.model

/** config.json: the app's remote settings. */
class ConfigSetting {
    /** Websites that an item's reader may not filter out of a custom feed. */
    var muteImmuneDomainList: List<String> = emptyList()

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
    /** Users (by uid) whose ads are logged in full. */
    var debugUsers: List<String> = emptyList()

    /** Items between ads in a feed, for each ad in turn (the last repeats): flipping and scrolling ("NGL") layouts. */
    var adPacing: List<Int> = emptyList()
    var adPacingNGL: List<Int> = emptyList()

    /** How many items before an ad's slot its request starts (see AdManager2.requestAd). */
    var adPrep: Int = -1
    var adPrepNGL: Int = -1
    var adInsertionRange: Int = 1
    var adInsertionRangeNGL: Int = 1

    /** How long an MRAID ad may take to load before it is given up. */
    var briefingMraidAdsTimeoutSeconds: Int = 10

    /** The least time between two persistent video ads. */
    var showPersistentVideoTimeoutSeconds: Int = 0
    var enableBriefingDfpPersistentVideoAds: Boolean = false

    /** The oldest app version that gets brand-safe ads; none for no brand safety. */
    var adBrandSafetyMinAppVersion: String? = null

    /** The detail screen's banner: the oldest app version by banner size, and how many item views between banners. */
    var DFPMinAppVersionBanner: Map<String, String> = emptyMap()
    var DFPMinAppVersionBannerBriefing: Map<String, String> = emptyMap()
    var detailAdPacing: Int = 0

    var disableAdReportButton: Boolean = false
    var disableAdReportAttachmentUpload: Boolean = false

    /** How old an item screen's saved state may be and still be restored. */
    var itemStateRestoreMaximumAgeIntervalMillis: Long = 24 * 60 * 60 * 1000L

    /** Offers "show less like this" on every item of a magazine, not only on the items that allow muting. */
    var showLessEnabled: Boolean = false

    /** Whether the detail screen offers an article's reader view. */
    var enableReaderMode: Boolean = true

    /** App updates (ServiceDialogs): the oldest version that may run (older ones must update), the latest one, and where to get it. */
    var appMinimumVersion: String? = null
    var appLatestVersion: String? = null
    var appDownloadURL: String? = null
    /** How many update prompts at most, and after how many launches the first one. */
    var maxUpdateAlerts: Int = 0
    var minLaunchesToDisplayUpdate: Int = 0

    /** The rate-me prompt: the store page, how often at most, and the launches and seconds to wait before it (again after "later"). */
    var appRatingURL: String? = null
    var maxTimesToDisplayRateMe: Int = 0
    var minLaunchesToDisplayRateMe: Int = 0
    var minTimeToDisplayRateMe: Long = 0
    var minTimeToDisplayRateMeAfterRateLater: Long = 0

    /** The fediverse connect flow's pages: how to get an account, and what the fediverse is. */
    var fediverseSignUpURLString: String? = null
    var fediverseInfoURLString: String? = null

    companion object {
        /**
         * String settings also kept as flipboard settings: property name to preference key. Entries
         * come with the string settings the app reads.
         */
        val stringConfigFlagsToSharedPrefMap: Map<String, String> = mapOf(
            "enableBranchSdkMinAppVersion" to "pref_key_config_string_enable_branch_sdk_min_app_version"
        )
    }

    /** The briefing app's store page where it is rated. */
    var appRatingBriefingURL: String? = null
    /** How old (in seconds) home's saved page may be to be restored when home is made again. */
    var maxStateRestoreAgeSeconds: Int = 300
    /** Turns off the custom feed builder for custom boards. */
    var disableCustomFeed: Boolean = false
    /** Turns off home's pointer to the search for more topics. */
    var disableSearchMoreTopics: Boolean = false
    /** Shows the magazine info sheet's notifications section. */
    var enableMagazineNotifications: Boolean = false
}
