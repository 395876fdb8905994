/*
 * Displays text with styled mentions and routes taps: a tap on a mention goes to
 * onMentionSelected, and any other tap goes to onSelect. The annotated string is built on each
 * composition and shared by the click handler and whichever text composable is chosen, so tap
 * offsets index into that same string.
 */
package app.mentions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import flipboard.model.MentionLink
import mentions.MentionsString
import ui.theme.FLTextStyles

// Shows text with clickable mentions; with a line limit and enabled it uses the expandable text,
// otherwise a plain clickable text
@Composable
fun TextWithMentions(
    modifier: Modifier = Modifier,
    mentionsString: MentionsString,
    onMentionSelected: (MentionLink) -> Unit,
    textStyle: TextStyle = FLTextStyles.Body.regular,
    textColor: Color = colorResource(com.flipboard.ui.core.R.color.text_primary),
    spacing: Dp? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    lineHeight: TextUnit = TextUnit.Unspecified,
    enabled: Boolean = false,
    readOnly: Boolean = false,
    onSelect: ((Int) -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    onLayout: ((TextLayoutResult) -> Unit)? = null
    ) {
    // Here textColor fills both color arguments and the last argument is null, where the editable
    // field passes its placeholder and cursor colors.
    val textWithMentions = buildMentionsAnnotatedString(
        mentionsText(mentionsString),
        textStyle,
        textColor,
        textColor,
        null
    )
    // A click that does not hit a mention is passed on to onSelect
    val onTextClick: (Int) -> Unit = { offset ->
        if (!handleMentionClick(textWithMentions, offset, mentionsString.mentions.toList(), onMentionSelected)) {
            onSelect?.invoke(offset)
        }
    }

    Column(modifier = modifier) {
        // maxLines defaults to Int.MAX_VALUE, so by default this branch is not taken; enabled =
        // true with maxLines = 3 picks ExpandableText, while enabled = false with maxLines = 3
        // gives a ClickableText cut to three lines using the overflow style.
        if (enabled && maxLines != Int.MAX_VALUE) {
            // Only this branch uses spacing, readOnly and onClick, while overflow and onLayout are
            // used only by the ClickableText branch.
            ExpandableText(
                textWithMentions,
                Modifier,
                textStyle.copy(color = textColor),
                textColor,
                spacing = spacing,
                maxLines = maxLines,
                lineHeight = lineHeight,
                readOnly = readOnly,
                onTextClick = { onTextClick(it) },
                onClick = onClick,
            )
        } else {
            ClickableText(
                text = textWithMentions,
                style = textStyle.copy(color = textColor),
                overflow = overflow,
                maxLines = maxLines,
                onTextLayout = { textLayoutResult -> onLayout?.invoke(textLayoutResult) },
                onClick = { onTextClick(it) },
            )
        }
    }
}
