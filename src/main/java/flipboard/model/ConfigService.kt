package flipboard.model

/** One service of services.json. */
class ConfigService {
    var id: String = ""
    var name: String? = null
    /** The comment input starts with the item's share text (its title and link). */
    var defaultShareTextEnabled: Boolean = false
    /** A like on the service can be taken back. */
    var canUnlike: Boolean = true
    /** The words the app shows for the service's like and share: "Liked", "Shared", "Share". */
    var likeAlertTitlePastTense: String? = null
    var shareAlertTitlePastTense: String? = null
    var shareButtonTitle: String? = null

    fun pastTenseLikeAlertTitle(): String? = likeAlertTitlePastTense

    fun pastTenseShareAlertTitle(): String? = shareAlertTitlePastTense

    fun primaryShareButtonTitle(): String? = shareButtonTitle
    /** The content domains whose items belong to this service. */
    var contentDomainURLs: List<String>? = null
    /** The lowest app version the service supports; null for all. */
    var minAndroidVersion: String? = null
}
