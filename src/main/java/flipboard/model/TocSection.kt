package flipboard.model

/** A section of the user's table of contents, such as a board. */
class TocSection {
    val remoteid: String? = null
    val boardId: String? = null
    val feedType: String? = null
    val title: String? = null
    val service: String? = null
    val rootTopic: FeedSectionLink? = null
    val description: String? = null
    val version: Int = 0
    /** The board's sources. */
    val subsections: List<TocSection> = emptyList()
    /** The magazines the board holds. */
    val magazines: List<FeedSectionLink> = emptyList()
    val imageURL: String? = null
}
