/*
 * Draws the header sections of a commentary screen with Jetpack Compose: a context item card, a
 * status header whose commentary has tappable mentions, and a flip attribution row. The
 * attribution row gets its author and magazine line from a private extension on FlipAttribution
 * that returns an AnnotatedString with "link" annotations tagged "author" or "magazine".
 * ClickableText then looks up the annotation under the tapped character and calls the matching
 * callback. Colours depend on contextItemIsStatus and isContextItem, and each composable reads
 * only its own arguments, with no shared state.
 */
package commentary

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import avatar.Avatar
import flipboard.model.MentionLink
import mentions.MentionsString
import ui.theme.FLTextStyles
import ui.util.TimeFormatter

import coil.compose.AsyncImage
import coil.request.ImageRequest

import app.mentions.TextWithMentions

/**
 * Draws a context item on the reverse surface colour, and each of image, title and description
 * appears only when it is non-null. If all three are null, the card is just its 16dp padding.
 */
@Composable
fun ContextItemHeader(
    contextItem: ContextItem
) {
    Column(
        Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(color = colorResource(com.flipboard.ui.core.R.color.surface_primary_reverse))
            .padding(16.dp)
    ) {
        Row(
            Modifier
                .wrapContentHeight()
                .fillMaxWidth()
        ) {
            contextItem.imageUrl?.let { imageUrl ->
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(imageUrl)
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop,
                )
                // The gap sits inside the image branch, so without a thumbnail the text column
                // starts at the left padding edge.
                Spacer(modifier = Modifier.width(8.dp))
            }

            Column(verticalArrangement = Arrangement.Center) {
                contextItem.title?.let { title ->
                    Text(
                        text = title,
                        color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = FLTextStyles.Body.bold
                    )
                    // The 4dp gap follows only the title, so a description with no title starts at
                    // the top of the column.
                    Spacer(modifier = Modifier.height(4.dp))
                }

                contextItem.description?.let { description ->
                    Text(
                        text = description,
                        color = colorResource(com.flipboard.ui.core.R.color.text_secondary_reverse),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = FLTextStyles.Body.medium
                    )
                }
            }
        }
    }
}

/**
 * Composable for displaying a context status header with its text and description.
 *
 * @param contextItem The context item to display
 * @param isStatusEnabled Passed on to the text with mentions
 * @param onMentionSelected Callback when a mention is selected
 */
@Composable
fun ContextStatusHeader(
    contextItem: ContextItem,
    isStatusEnabled: Boolean,
    onMentionSelected: (MentionLink) -> Unit
) {
    Column(
        Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(color = colorResource(flipboard.core.R.color.note_surface_primary))
            .padding(16.dp)
    ) {
        // The commentary and the item's sectionLinks are combined into a MentionsString so
        // mentions can map to links. The text is capped at five lines, and isStatusEnabled is
        // passed on as the enabled flag.
        contextItem.commentary?.let { comment ->
            TextWithMentions(
                mentionsString = MentionsString.create(comment, contextItem.sectionLinks),
                onMentionSelected = onMentionSelected,
                textStyle = FLTextStyles.Body.regular,
                textColor = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
                maxLines = 5,
                enabled = isStatusEnabled
            )
        }

        // The description is drawn only for non-status items. The 8dp spacer comes first even when
        // no commentary was drawn above it, so the description then starts 8dp below the padding.
        if (contextItem.description != null && !contextItem.isStatus) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = contextItem.description,
                color = colorResource(flipboard.core.R.color.gray_medium_light),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = FLTextStyles.Body.medium
            )
        }
    }
}

/**
 * Composable for displaying flip attribution with caption, author, date and action buttons.
 *
 * @param flipAttribution The attribution data
 * @param isStatusEnabled Passed on to the caption text with mentions
 * @param shouldShowLockedView Whether to show the reply button
 * @param overflowOptions List of overflow menu options
 * @param onReplySelect Callback when the reply button is clicked
 * @param onClickAuthor Callback when author is clicked
 * @param onClickMagazine Callback when magazine is clicked
 * @param onMentionSelected Callback when a mention is selected
 */
@Composable
fun FlipAttributionWithCaption(
    flipAttribution: FlipAttribution,
    flipboardUrl: String?,
    isStatusEnabled: Boolean,
    shouldShowLockedView: Boolean,
    overflowOptions: List<OverflowMenuOption>,
    onReplySelect: () -> Unit,
    onClickAuthor: () -> Unit,
    onClickMagazine: () -> Unit,
    onMentionSelected: (MentionLink) -> Unit
) {
    // Status items get note surfaces: primary when the attribution is the context item's own,
    // otherwise secondary. Non-status items use surface_secondary whatever isContextItem is. For
    // example, contextItemIsStatus = true with isContextItem = false gives note_surface_secondary.
    val backgroundColor = if (flipAttribution.contextItemIsStatus) {
        if (flipAttribution.isContextItem) flipboard.core.R.color.note_surface_primary else flipboard.core.R.color.note_surface_secondary
    } else {
        com.flipboard.ui.core.R.color.surface_secondary
    }
    Column(
        Modifier
            .fillMaxWidth()
            .background(color = colorResource(backgroundColor))
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // This one colour is reused for the caption, the attribution label, and the reply and
        // overflow button tints. That keeps them readable on both the reverse status surfaces and
        // the normal ones.
        val textColor = colorResource(
            if (flipAttribution.contextItemIsStatus) com.flipboard.ui.core.R.color.text_primary_reverse else com.flipboard.ui.core.R.color.text_primary
        )
        // The caption is shown only when it exists and the attribution is not the context item's
        // own. The 12dp gap before the avatar row appears only with the caption.
        if (flipAttribution.captionText != null && !flipAttribution.isContextItem) {
            TextWithMentions(
                mentionsString = MentionsString.create(flipAttribution.captionText, flipAttribution.sectionLinks),
                onMentionSelected = onMentionSelected,
                textStyle = FLTextStyles.Body.medium,
                textColor = textColor,
                maxLines = 5,
                enabled = isStatusEnabled
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A null author name becomes an empty string, so Avatar always gets a non-null name.
            Avatar(
                size = 40.dp,
                name = flipAttribution.authorDisplayName ?: "",
                imageUrl = flipAttribution.authorAvatarUrl,
                borderColor = colorResource(com.flipboard.ui.core.R.color.border_stroke),
                onClick = onClickAuthor
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The weight makes the text column take all leftover width, which keeps the reply and
            // overflow buttons pinned at the end of the row.
            Column(modifier = Modifier.weight(1.0F)) {
                // spanColor is a dimmer shade that the builder applies only to the connecting
                // words between the author and magazine names.
                val attributionText = flipAttribution.buildAttributionText(
                    context = LocalContext.current,
                    spanColor = colorResource(
                        if (flipAttribution.contextItemIsStatus) flipboard.core.R.color.gray_medium_light else com.flipboard.ui.core.R.color.text_tertiary
                    ),
                )
                // The builder returns null when the author name is null or blank. In that case the
                // whole clickable line is left out, even if a magazine title exists.
                if (attributionText != null) {
                    // The click handler is remembered with the text and both callbacks as keys, so
                    // it is rebuilt only when one of them changes. On a tap, it asks for "link"
                    // annotations covering that single offset and acts on the first one; a tap on
                    // unannotated text does nothing.
                    ClickableText(
                        text = attributionText,
                        style = FLTextStyles.Label.medium.copy(color = textColor),
                        onClick = remember(attributionText, onClickAuthor, onClickMagazine) {
                            { offset: Int ->
                                attributionText.getStringAnnotations(
                                    tag = "link",
                                    start = offset,
                                    end = offset
                                ).firstOrNull()
                                    ?.let { annotation ->
                                        when (annotation.item) {
                                            "author" -> onClickAuthor()
                                            "magazine" -> onClickMagazine()
                                        }
                                    }
                            }
                        },
                    )
                }
                // A null dateCreated gives a null dateText, and then no date line is drawn.
                val dateText = flipAttribution.dateCreated?.let {
                    TimeFormatter.formatTimestamp(it, LocalContext.current, false).toString()
                }
                if (dateText != null) {
                    Text(
                        text = dateText,
                        color = colorResource(
                            if (flipAttribution.contextItemIsStatus) {
                                // The date is cta_gray on the context item's own status
                                // attribution, gray_medium_light on other status attributions, and
                                // text_tertiary elsewhere.
                                if (flipAttribution.isContextItem) flipboard.core.R.color.cta_gray else flipboard.core.R.color.gray_medium_light
                            } else {
                                com.flipboard.ui.core.R.color.text_tertiary
                            }
                        ),
                        style = FLTextStyles.Body.small
                    )
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // Both 8dp spacers are drawn either way, so without the reply button there is 16dp
            // before the overflow button.
            if (shouldShowLockedView) {
                ReplyButton(Modifier.size(32.dp), textColor, onReplySelect)
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The overflow button is always shown, with the same tint as the text.
            MoreActionsOverflowButton(Modifier.size(32.dp), textColor, null, overflowOptions)
        }
    }
}

/**
 * Builds the attribution text with clickable author and magazine names.
 *
 * @param context Android context for string resources
 * @param spanColor Colour of the text between the author and the magazine name
 * @return Formatted AnnotatedString or null if there is no author name
 */
private fun FlipAttribution.buildAttributionText(
    context: Context,
    spanColor: Color,
): AnnotatedString? {
    // This branch runs only when both names are non-blank. The sentence comes from a format
    // resource, and the annotation offsets below are worked out within that formatted text.
    if (!targetMagazineTitle.isNullOrBlank() && !authorDisplayName.isNullOrBlank()) {
        // Both user and magazine
        val fullText = context.getString(
            flipboard.core.R.string.flipped_by_user_in_magazine_format,
            authorDisplayName,
            targetMagazineTitle
        )

        return buildAnnotatedString {
            append(fullText)

            // The author link always covers offsets 0 up to the name length, so it assumes the
            // format puts the author name first.
            addStringAnnotation(
                tag = "link",
                annotation = "author",
                start = 0,
                end = authorDisplayName.length
            )

            // lastIndexOf picks the later match, so an author name that contains the magazine
            // title does not move the magazine span. For example, with author "Ann" and the title
            // found at 15 in a 20-character string, the author link is 0–3, the coloured gap is
            // 3–15 and the magazine link is 15–20.
            val magazineStart = fullText.lastIndexOf(targetMagazineTitle)
            // Colours the text between the author and the magazine name
            addStyle(
                style = SpanStyle(color = spanColor),
                start = fullText.indexOf(authorDisplayName) + authorDisplayName.length,
                end = magazineStart,
            )

            // The magazine link runs to the end of the string, so any text the format puts after
            // the title is also tappable as the magazine.
            addStringAnnotation(
                tag = "link",
                annotation = "magazine",
                start = magazineStart,
                end = fullText.length
            )
        }
    }

    // With only an author name, the whole string is one author link and spanColor is not used. A
    // blank or null author gives null even when a magazine title is present.
    return if (!authorDisplayName.isNullOrBlank()) {
        // User only
        buildAnnotatedString {
            append(authorDisplayName)
            addStringAnnotation(
                tag = "link",
                annotation = "author",
                start = 0,
                end = authorDisplayName.length
            )
        }
    } else {
        null
    }
}
