package flipboard.model.flapresponse

/** The user's home (carousel favorites) at its current version: the ids of its sections. */
class FavoritesResponse : FlipboardBaseResponse() {
    val version: Int = 0
    val sections: List<String> = emptyList()
}
