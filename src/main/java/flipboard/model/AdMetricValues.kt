package flipboard.model

/** The URLs to request when the user acts on an ad item. */
class AdMetricValues {
    var like: String? = null
    var comment: String? = null
    var share: String? = null
}
