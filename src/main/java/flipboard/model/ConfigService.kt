package flipboard.model

/** One service of services.json. */
class ConfigService {
    var id: String = ""
    /** The content domains whose items belong to this service. */
    var contentDomainURLs: List<String>? = null
    /** The lowest app version the service supports; null for all. */
    var minAndroidVersion: String? = null
}
