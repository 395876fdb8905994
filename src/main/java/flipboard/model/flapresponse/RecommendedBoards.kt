/*
 * A flap answer whose results are section links, empty by default.
 */
package flipboard.model.flapresponse

import flipboard.model.FeedSectionLink

class RecommendedBoards : FlipboardBaseResponse() {
    val results: List<FeedSectionLink> = emptyList()
}
