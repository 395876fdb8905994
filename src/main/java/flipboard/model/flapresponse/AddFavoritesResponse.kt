package flipboard.model.flapresponse

class AddFavoritesResponse : FlipboardBaseResponse() {
    /** The version of the user's home after the change. */
    val version: Int = 0
}
