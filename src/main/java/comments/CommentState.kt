package comments

import android.widget.EditText
import flipboard.core.R
import flipboard.model.Commentary
import flipboard.model.ItemFromServer

/**
 * What the comment input is writing: a comment on an item, or a reply to [replyComment]. Choosing
 * a comment to reply to names its author in the input's hint.
 */
class CommentState(private val input: EditText) {
    var replyItem: ItemFromServer? = null
    var replyComment: Commentary? = null
        private set

    val action: CommentAction
        get() = if (replyComment != null) CommentAction.REPLY_TO_COMMENT else CommentAction.COMMENT

    /** Replies to [comment] of [item]; a null comment goes back to commenting on the item. */
    fun replyTo(item: ItemFromServer?, comment: Commentary?) {
        replyItem = item
        replyComment = comment
        val name = comment?.authorDisplayName ?: comment?.authorUsername
        input.hint = if (name != null) input.context.getString(R.string.reply_to_user_button_title, name) else input.context.getString(R.string.comment_hint)
        if (comment != null) input.requestFocus()
    }
}
