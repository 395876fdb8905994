package flipboard.model

/** One service of services.json. */
class ConfigService {
    var id: String = ""
    var name: String? = null
    /** The comment input starts with the item's share text (its title and link). */
    var defaultShareTextEnabled: Boolean = false
    /** The content domains whose items belong to this service. */
    var contentDomainURLs: List<String>? = null
    /** The lowest app version the service supports; null for all. */
    var minAndroidVersion: String? = null
}
