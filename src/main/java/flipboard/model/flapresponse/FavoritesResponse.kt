package flipboard.model.flapresponse

/** The user's home (carousel favorites) at its current version. */
class FavoritesResponse : FlipboardBaseResponse() {
    val version: Int = 0
}
