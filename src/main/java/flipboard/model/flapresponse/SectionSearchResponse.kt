/*
 * Section search results without success or error fields; the list may be null.
 */
package flipboard.model.flapresponse

import flipboard.model.SearchResultItem

class SectionSearchResponse {
    val searchResultItems: List<SearchResultItem>? = null
}
