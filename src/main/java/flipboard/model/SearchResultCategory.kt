package flipboard.model

/** One category of search results, such as the matching topics or magazines. */
class SearchResultCategory {
    val category: String? = null
    val searchResultItems: List<SearchResultItem>? = null
}
