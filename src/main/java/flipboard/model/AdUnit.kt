package flipboard.model

/** An Ad Manager ad unit with the key-values its requests carry. */
class AdUnit {
    var unit_id: String? = null
    var kvs: Map<String, Any>? = null
}
