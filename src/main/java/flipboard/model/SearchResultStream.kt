/*
 * A search answer: its results grouped by category, one SearchResultCategory each.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

class SearchResultStream : FlipboardBaseResponse() {
    val stream: List<SearchResultCategory> = emptyList()
}
