package commentarycore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.flipboard.data.models.Commentary
import com.flipboard.ui.core.R
import commentary.ContextItem
import commentary.FlipAttribution
import ui.theme.FLTextStyles

/**
 * The item a commentary sheet is about: its social id ([itemId], the key of its comments and of
 * the draft), the section it is shown in, the service its mentions are made on, whether the user
 * may comment, and the user who may remove any comment on it ([ownerId]).
 */
class CommentaryItem(
    val itemId: String,
    val sectionId: String,
    val mentionContext: String,
    val canComment: Boolean,
    val ownerId: String,
    val contentItem: ContextItem,
    val flipAttribution: FlipAttribution?,
)

/** The comments loaded so far, oldest first; [pageKey] asks for the next page. */
data class CommentThread(val comments: List<Commentary>, val commentCount: Int, val pageKey: String?) {
    val hasMoreComments: Boolean
        get() = pageKey != null
}

fun emptyCommentThread() = CommentThread(emptyList(), 0, null)

/** Above a reply: who is being answered, and the start of what they wrote. */
@Composable
fun ReplyingToHeader(authorName: String, text: String?) {
    Column(Modifier.fillMaxWidth().background(colorResource(R.color.surface_secondary)).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(stringResource(flipboard.core.R.string.replying_to_format, authorName), color = colorResource(R.color.text_tertiary), style = FLTextStyles.Label.medium)
        text?.let { Text(it, color = colorResource(R.color.text_primary), maxLines = 2, overflow = TextOverflow.Ellipsis, style = FLTextStyles.Body.small) }
    }
}
