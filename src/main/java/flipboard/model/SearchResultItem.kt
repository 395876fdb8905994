/*
 * One search result: a section's remote id and title, with the category it is listed under.
 */
package flipboard.model

class SearchResultItem {
    val remoteid: String? = null
    val title: String? = null
    val categoryList: String? = null
    val categoryTitle: String? = null

    companion object {
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_MAGAZINE = "magazine"
    }
}
