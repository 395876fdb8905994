package app.mentions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import flipboard.model.MentionLink
import mentions.MentionsString

private const val MENTION_TAG = "mention"

/** The text of [mentionsString] with each mention marked by its user's remote id. */
fun mentionsText(mentionsString: MentionsString): AnnotatedString = buildAnnotatedString {
    append(mentionsString.text)
    mentionsString.placedMentions.filter { it.end <= mentionsString.text.length }.forEach {
        addStringAnnotation(MENTION_TAG, it.link.remoteid.orEmpty(), it.start, it.end)
    }
}

/** Draws [text] in [color], its mentions in bold [cursorColor] (or [placeholderColor] without one). */
fun buildMentionsAnnotatedString(text: AnnotatedString, style: TextStyle, color: Color, placeholderColor: Color, cursorColor: Color?): AnnotatedString =
    buildAnnotatedString {
        append(text)
        addStyle(style.toSpanStyle().copy(color = color), 0, text.length)
        text.getStringAnnotations(MENTION_TAG, 0, text.length).forEach {
            addStyle(SpanStyle(color = cursorColor ?: placeholderColor, fontWeight = FontWeight.Bold), it.start, it.end)
        }
    }

/** Hands the mention at [offset] of [text] to [onMentionSelected]; false when no mention is there. */
fun handleMentionClick(text: AnnotatedString, offset: Int, mentions: List<MentionLink>, onMentionSelected: (MentionLink) -> Unit): Boolean {
    val annotation = text.getStringAnnotations(MENTION_TAG, offset, offset).firstOrNull() ?: return false
    val mention = mentions.firstOrNull { it.remoteid == annotation.item } ?: return false
    onMentionSelected(mention)
    return true
}

/**
 * Text cut to [maxLines] lines until it is tapped, then shown whole ([readOnly] text stays cut);
 * taps also go to [onTextClick] with their offset, and to [onClick].
 */
@Composable
fun ExpandableText(
    text: AnnotatedString,
    modifier: Modifier,
    style: TextStyle,
    color: Color,
    spacing: Dp? = null,
    maxLines: Int,
    lineHeight: TextUnit,
    readOnly: Boolean,
    onTextClick: (Int) -> Unit,
    onClick: (() -> Unit)?,
) {
    var expanded by remember { mutableStateOf(false) }
    Column(modifier) {
        spacing?.let { Spacer(Modifier.height(it)) }
        ClickableText(
            text = text,
            style = style.copy(color = color, lineHeight = lineHeight),
            maxLines = if (expanded) Int.MAX_VALUE else maxLines,
            overflow = TextOverflow.Ellipsis,
            onClick = { offset ->
                if (!readOnly) expanded = true
                onTextClick(offset)
                onClick?.invoke()
            },
        )
    }
}
