/*
 * A flap answer whose results are table-of-contents sections, such as boards.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

class BoardsResponse : FlipboardBaseResponse() {
    var results: List<TocSection> = emptyList()
}
