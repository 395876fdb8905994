package com.flipboard.commentary

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.NetworkResult
import com.flipboard.networking.flap.FlapService
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.FlapResult
import com.flipboard.networking.flap.response.Item
import commentarycore.CommentThread
import commentarycore.CommentaryItem
import flipboard.model.MentionLink
import imaging.ImageConverter

/** An item's comments, likes and flips on flap, and what the user does with its comments. */
class CommentaryRepository(private val flapService: FlapService) {
    /** What posting a comment gave: the comment went in, flap asks to confirm its text, or it failed. */
    sealed class PostResult {
        object Posted : PostResult()

        class NeedsConfirmation(val message: String?) : PostResult()

        class Failed(val error: Throwable) : PostResult()
    }

    /** The next page of the item's comments after [thread]'s (the first page for an empty thread). */
    suspend fun fetchComments(item: CommentaryItem, thread: CommentThread?): NetworkResult<CommentThread> =
        when (val result = flapService.comments(item.itemId, thread?.pageKey)) {
            is NetworkResult.NetworkSuccess -> {
                val entry = result.data.items?.firstOrNull()
                val comments = entry?.commentary.orEmpty().filterNotNull().filter { it.type == null || it.type == "comment" }.mapNotNull { it.toCommentary() }
                val all = thread?.comments.orEmpty() + comments
                NetworkResult.NetworkSuccess(CommentThread(all, entry?.commentCount ?: all.size, entry?.commentsPageKey))
            }
            is NetworkResult.NetworkError -> result
        }

    suspend fun fetchLikes(item: CommentaryItem): Pair<List<Commentary>, LikesState> = fetchCommentary(item, "like")

    suspend fun fetchFlipsAndLikes(item: CommentaryItem): Pair<List<Commentary>, LikesState> = fetchCommentary(item, "flip")

    /** The item's commentary of one [type], with Idle, or an empty list with the error flap gave. */
    private suspend fun fetchCommentary(item: CommentaryItem, type: String): Pair<List<Commentary>, LikesState> =
        when (val result = flapService.commentary(item.itemId)) {
            is NetworkResult.NetworkSuccess -> if (result.data.success) {
                result.data.items?.firstOrNull()?.commentary.orEmpty().filterNotNull().filter { it.type == type }.mapNotNull { it.toCommentary() } to LikesState.Idle
            } else {
                emptyList<Commentary>() to LikesState.Error(result.data)
            }
            is NetworkResult.NetworkError -> emptyList<Commentary>() to LikesState.Error(FlapResult().apply { errormessage = result.error.message })
        }

    /** Posts [text] with its [mentions] on the item, as a reply to [parentId] when given. */
    suspend fun postComment(item: CommentaryItem, text: String, mentions: List<MentionLink>, parentId: String?, force: Boolean): PostResult =
        when (val result = flapService.reply(item.itemId, text, mentions.map { it.toString() }, parentId, force)) {
            is NetworkResult.NetworkSuccess -> when {
                result.data.success -> PostResult.Posted
                result.data.errorcode == TOXIC_COMMENT_CODE -> PostResult.NeedsConfirmation(result.data.displaymessage)
                else -> PostResult.Failed(FlapException(result.data))
            }
            is NetworkResult.NetworkError -> PostResult.Failed(result.error)
        }

    suspend fun deleteComment(item: CommentaryItem, comment: Commentary): Throwable? = failure(flapService.removeReply(item.itemId, comment.id))

    suspend fun reportComment(item: CommentaryItem, comment: Commentary): Throwable? =
        failure(flapService.flagItem(item.itemId, item.sectionId, "inappropriate", comment.id, comment.authorId))

    suspend fun blockAuthor(comment: Commentary): Throwable? = failure(flapService.block(comment.authorId.orEmpty(), "flipboard"))

    private fun failure(result: NetworkResult<FlapResult>): Throwable? = when (result) {
        is NetworkResult.NetworkSuccess -> if (result.data.success) null else FlapException(result.data)
        is NetworkResult.NetworkError -> result.error
    }

    /** A flap answer that says the request did not go through. */
    class FlapException(result: FlapResult) : Exception(result.displaymessage ?: result.errormessage)

    private companion object {
        /** Flap's answer to a comment whose text may offend: posting it needs the user's confirmation. */
        const val TOXIC_COMMENT_CODE = 1108
    }
}

private fun Item.toCommentary(): Commentary? = id?.let { id ->
    Commentary(id, type, text, authorDisplayName, authorUsername, userid, authorImage?.let(ImageConverter::toValidImage), dateCreated,
        sectionLinks?.mapNotNull { link ->
            link.remoteId?.let { ValidSectionLink(it, link.type, link.title, link.image?.let(ImageConverter::toValidImage), link.referringText, link.referringTextLoc) }
        })
}
