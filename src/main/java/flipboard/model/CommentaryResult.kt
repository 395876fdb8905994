package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The commentary of several items, each [Item] keyed by the item's social id. */
class CommentaryResult<T> : FlipboardBaseResponse() {
    val items: List<Item<T>> = emptyList()

    class Item<T> {
        val id: String? = null
        /** The item's comments, oldest first. */
        val commentary: List<Commentary>? = null
        private val likeCount: Int = 0
        private val commentCount: Int = 0
        private val shareCount: Int = 0

        /** The counts that the item's action bar shows; [isMagazine] counts the same. */
        fun likeCount(isMagazine: Boolean) = likeCount

        fun commentCount() = commentCount

        fun shareCount(isMagazine: Boolean) = shareCount
    }
}
