package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.Section

/** A page of a section feed, as the feed endpoints send it when asked not to stream. */
class FeedItemStream : FlipboardBaseResponse() {
    var items: List<FeedItem>? = null
    /** Where the next page starts (asked for as "remoteid:pageKey=..."); absent on the last page. */
    var pageKey: String? = null
    /** The section's meta that comes with its feed (its ad hints). */
    var meta: Section.Meta? = null
}
