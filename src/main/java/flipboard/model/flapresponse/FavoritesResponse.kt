package flipboard.model.flapresponse

import flipboard.model.TocSection

/** The user's home (carousel favorites) at its current version: its sections, in order. */
class FavoritesResponse : FlipboardBaseResponse() {
    val version: Int = 0
    val sections: List<TocSection> = emptyList()
}
