package flipboard.model

/** An item of a feed as the flap server sends it: an article, a post, a status, a section... */
class FeedItem {
    var id: String? = null
    var type: String? = null
    var service: String? = null
    var sourceURL: String? = null
    var socialActivityId: String? = null
    var sectionIdToReportWhenFlagged: String? = null
    var isLiked: Boolean = false
    /** The section an item of type "section" stands for. */
    var section: FeedSectionLink? = null
    var crossPosts: List<FeedItem>? = null
    var adMetricValues: AdMetricValues? = null
    var flintAd: Ad? = null

    /** The latest commentary (likes, comments, shares) fetched for this item. */
    @Transient
    var commentary: CommentaryResult.Item<FeedItem>? = null
        private set

    val isSection: Boolean
        get() = type == "section"

    /** Takes fresh commentary; [fromServer] tells that it came from the server rather than this device. */
    fun setNewCommentary(commentary: CommentaryResult.Item<FeedItem>, fromServer: Boolean) {
        this.commentary = commentary
    }
}
