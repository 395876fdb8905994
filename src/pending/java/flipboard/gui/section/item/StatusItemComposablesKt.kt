/*
 * Compose building blocks for a status item: a spaced action bar, an author bar with avatar, name,
 * subtitle and an overflow menu, the menu itself with its confirmation dialogs, and a top bar that
 * shows the comment text with mentions above the author and magazine line. None of these functions
 * is public, and none holds data of its own beyond Compose state; every user action is passed up
 * through a callback the caller supplies. The only local state is the set of remembered booleans
 * in CommentDropDownMenu, which decide whether the menu or one of its three dialogs is showing.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import avatar.userAvatar
import buttons.FLIconButton
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import content.Mention
import content.MentionText
import content.findMagazineLink
import dialogs.ConfirmationDialog
import flipboard.core.R
import flipboard.gui.section.ActionBar
import flipboard.gui.section.InstanceConnectionState
import flipboard.gui.section.SectionItemState
import app.mentions.TextWithMentions
import styles.TextStyles
import util.AnnotatedStrings
import ui.util.ClipboardUtil
import com.flipboard.ui.core.R as UiCoreR

/**
 * Puts the full-view ActionBar between two 12dp spacers and hands onAction straight through. The
 * spacers are emitted into whatever layout the caller places this in.
 */
@Composable
private fun ActionBarSection(
    item: SectionItemState,
    onAction: (InstanceConnectionState, Boolean) -> Unit
) {
    Spacer(Modifier.height(12.dp))
    ActionBar(
        item = item,
        isFullView = true,
        onAction = onAction
    )
    Spacer(Modifier.height(12.dp))
}

/**
 * Both the avatar and the author name call triggerAuthorLinkSelected. A tap on either therefore
 * does nothing when authorCommentItem is null or none of its section links has isAuthor set.
 */
@Composable
private fun AuthorBar(
    authorCommentItem: Commentary?,
    accountOid: String,
    avatarUrl: String?,
    authorName: String,
    ellipsizedSubtitle: String,
    isSubtitleClickable: Boolean,
    onAuthorLinkSelected: (ValidSectionLink) -> Unit,
    onFlagInappropriate: (Commentary) -> Unit,
    onBlockUserClicked: (Commentary) -> Unit,
    onConfirmHideComment: (Commentary) -> Unit,
    onActionButtonClicked: () -> Unit
) {
    // Opens the first link of the comment that points to its author, if any.
    fun triggerAuthorLinkSelected() {
        // A null comment or null sectionLinks short-circuits to null, so no link is opened. When
        // several links have isAuthor set, only the first is used.
        val linkToAuthor = authorCommentItem?.sectionLinks?.firstOrNull { it.isAuthor }
        if (linkToAuthor != null) {
            onAuthorLinkSelected(linkToAuthor)
        }
    }

    Row(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        userAvatar(
            32.dp,
            authorName,
            avatarUrl,
            placeholderColor = colorResource(R.color.gray_lightest),
            onClick = ::triggerAuthorLinkSelected
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column all the width left after the avatar and spacer. That pushes
        // the overflow menu button to the end of the row.
        Column(modifier = Modifier.weight(1.0f)) {
            ClickableText(
                text = AnnotatedString(authorName),
                style = TextStyles.Default.authorBarText.copy(
                    color = colorResource(UiCoreR.color.text_primary_reverse)
                ),
                maxLines = 1,
                onClick = { triggerAuthorLinkSelected() }
            )
            // The magazine link is looked up in the comment's own section links. Its title becomes
            // the candidate subtitle.
            val magazineLink = authorCommentItem?.sectionLinks?.let { findMagazineLink(it) }
            val subtitle = magazineLink?.title
            // The highlighted, clickable "added to" line needs all three conditions to hold. For
            // example, if isSubtitleClickable is true but the magazine link has a null title, the
            // plain ellipsizedSubtitle is shown instead.
            if (isSubtitleClickable && magazineLink != null && subtitle != null) {
                Text(
                    text = AnnotatedStrings.formatWithHighlight(
                        UiCoreR.color.text_primary_reverse,
                        R.string.added_to_magazine_format,
                        subtitle
                    ),
                    modifier = Modifier.clickable { onAuthorLinkSelected(magazineLink) },
                    color = colorResource(UiCoreR.color.text_secondary_reverse),
                    maxLines = 1,
                    style = TextStyles.Default.authorBarText
                )
            } else {
                Text(
                    text = ellipsizedSubtitle,
                    color = colorResource(UiCoreR.color.text_secondary_reverse),
                    maxLines = 1,
                    style = TextStyles.Default.authorBarText
                )
            }
        }
        // The menu is only added when there is a comment, because each of its actions passes that
        // Commentary to a callback.
        if (authorCommentItem != null) {
            CommentDropDownMenu(
                authorCommentItem = authorCommentItem,
                accountOid = accountOid,
                onFlagInappropriate = onFlagInappropriate,
                onBlockUserClicked = onBlockUserClicked,
                onConfirmHideComment = onConfirmHideComment,
                onActionButtonClicked = onActionButtonClicked
            )
        }
    }
}

/**
 * Each menu item first closes the menu and then either acts at once (copy, like) or sets one
 * dialog flag. Each dialog is drawn while its flag is true, and this code clears the flag only
 * through the dialog's dismiss callback. The optional like callback adds a fourth kind of item.
 */
@Composable
private fun CommentDropDownMenu(
    authorCommentItem: Commentary,
    accountOid: String,
    onFlagInappropriate: (Commentary) -> Unit,
    onBlockUserClicked: (Commentary) -> Unit,
    onConfirmHideComment: (Commentary) -> Unit,
    onActionButtonClicked: (() -> Unit)? = null
) {
    val context = LocalContext.current
    var menuOpen by remember { mutableStateOf(false) }
    var flagInappropriateConfirmDialogOpen by remember { mutableStateOf(false) }
    var blockUserConfirmDialogOpen by remember { mutableStateOf(false) }
    var hideConfirmDialogOpen by remember { mutableStateOf(false) }
    // When the comment's userid equals accountOid, the flag, block and hide items are left out, so
    // only copy and the optional like item remain.
    val isSelfAuthor = authorCommentItem.userid == accountOid
    Box {
        // The button toggles the menu, so a second tap closes it. The menu's own dismiss request
        // also closes it.
        FLIconButton(
            Icons.Default.MoreVert,
            { menuOpen = !menuOpen },
            backgroundColor = Color.Transparent,
            size = 24.dp,
            tint = colorResource(UiCoreR.color.text_primary_reverse)
        )
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false }
        ) {
            // The copy item appears whenever text is non-null, even when the text is empty. The
            // text is captured here and copied with the current Context.
            val text = authorCommentItem.text
            if (text != null) {
                DropdownMenuItem(
                    onClick = {
                        menuOpen = false
                        ClipboardUtil.copyToClipboard(context, text)
                    }
                ) {
                    Text(stringResource(R.string.copy_text))
                }
            }
            if (!isSelfAuthor) {
                DropdownMenuItem(
                    onClick = {
                        menuOpen = false
                        flagInappropriateConfirmDialogOpen = true
                    }
                ) {
                    Text(stringResource(R.string.flag_inappropriate))
                }
                DropdownMenuItem(
                    onClick = {
                        menuOpen = false
                        blockUserConfirmDialogOpen = true
                    }
                ) {
                    Text(stringResource(R.string.block_user_confirm_button))
                }
                DropdownMenuItem(
                    onClick = {
                        menuOpen = false
                        hideConfirmDialogOpen = true
                    }
                ) {
                    Text(stringResource(R.string.hide_confirm_button))
                }
            }
            // The like item appears only when a callback is given. AuthorBar always passes one, so
            // menus built from AuthorBar always show it.
            onActionButtonClicked?.let { onClick ->
                DropdownMenuItem(
                    onClick = {
                        menuOpen = false
                        onClick()
                    }
                ) {
                    Text(stringResource(R.string.like_string))
                }
            }
        }
    }

    // The dialogs sit outside the Box, and the menu item that opens a dialog closes the menu in
    // the same click. So the menu and the dialog are not shown together. The first lambda is the
    // dismiss handler, and the third runs the confirm action with the comment.
    if (flagInappropriateConfirmDialogOpen) {
        val positiveText = stringResource(R.string.flag_inappropriate)
        val negativeText = stringResource(R.string.cancel_button)
        ConfirmationDialog(
            { flagInappropriateConfirmDialogOpen = false },
            positiveText,
            { onFlagInappropriate(authorCommentItem) },
            negativeText = negativeText,
            title = { Text(stringResource(R.string.flag_inappropriate)) },
            text = { Text(stringResource(R.string.flag_inappropriate_message)) }
        )
    }

    if (blockUserConfirmDialogOpen) {
        val positiveText = stringResource(R.string.block_user_confirm_button)
        val negativeText = stringResource(R.string.cancel_button)
        ConfirmationDialog(
            { blockUserConfirmDialogOpen = false },
            positiveText,
            { onBlockUserClicked(authorCommentItem) },
            negativeText = negativeText,
            title = {
                Text(
                    stringResource(
                        R.string.block_user_alert_title,
                        authorCommentItem.authorDisplayName ?: ""
                    )
                )
            },
            text = { Text(stringResource(R.string.block_user_alert_message)) }
        )
    }

    // The hide dialog is titled with hide_menu_label, and its message is formatted with the
    // author's display name, or an empty string when that name is null.
    if (hideConfirmDialogOpen) {
        val positiveText = stringResource(R.string.hide_confirm_button)
        val negativeText = stringResource(R.string.cancel_button)
        ConfirmationDialog(
            { hideConfirmDialogOpen = false },
            positiveText,
            { onConfirmHideComment(authorCommentItem) },
            negativeText = negativeText,
            title = { Text(stringResource(R.string.hide_menu_label)) },
            text = {
                Text(
                    stringResource(
                        R.string.confirm_mute_user_optional_msg_format,
                        authorCommentItem.authorDisplayName ?: ""
                    )
                )
            }
        )
    }
}

/**
 * Draws the commentary on the note surface background: expandable text with mentions, then the
 * avatar, author name and magazine line. Each tappable region fires its own callback.
 */
@Composable
private fun TopBar(
    commentary: Commentary,
    element: ValidSectionLink,
    onTextClicked: () -> Unit,
    onMentionClicked: (Mention) -> Unit,
    onAuthorClicked: () -> Unit,
    onMagazineClicked: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.note_surface_secondary))
            .padding(horizontal = 16.dp)
    ) {
        Spacer(Modifier.height(16.dp))
        // A null text is treated as empty, and an empty text skips both the text block and the
        // 12dp spacer after it.
        val text = commentary.text ?: ""
        if (text.isNotEmpty()) {
            // remember is keyed on the commentary, so the mention text is rebuilt whenever a
            // different commentary is passed to this same TopBar.
            val mentionText = remember(commentary) { MentionText.fromCommentary(commentary) }
            // Shows at most four lines at first, and isExpandable lets the text grow past that
            // limit. Taps that are not on a mention go to onTextClicked.
            TextWithMentions(
                Modifier.fillMaxWidth(),
                mentionText,
                onMentionClicked,
                TextStyles.Default.commentText,
                colorResource(UiCoreR.color.text_primary_reverse),
                maxLines = 4,
                isExpandable = true,
                onClick = onTextClicked
            )
            Spacer(Modifier.height(12.dp))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            val name = commentary.authorDisplayName ?: ""
            val image = commentary.authorImage
            val url = image?.url
            // Unlike the avatar in AuthorBar, this one has no click handler; only the name text
            // below reaches onAuthorClicked.
            userAvatar(
                40.dp,
                name,
                url,
                placeholderColor = colorResource(R.color.gray_lightest)
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = commentary.authorDisplayName ?: "",
                    modifier = Modifier.clickable { onAuthorClicked() },
                    color = colorResource(UiCoreR.color.text_primary_reverse),
                    maxLines = 1,
                    style = TextStyles.Default.topBarText
                )
                // The subtitle comes from the element passed in, not from the commentary's links.
                // A null title leaves only the name line.
                val subtitle = element.title
                if (subtitle != null) {
                    val addedTo = stringResource(R.string.added_to_magazine_format, subtitle)
                    // The highlight range starts where the title first appears in the formatted
                    // sentence. For example, "Added to News" with subtitle "News" gives startIndex
                    // 9 and a highlighted range from 9 to 13.
                    val startIndex = addedTo.indexOf(subtitle)
                    // Highlight the magazine title inside the formatted sentence.
                    val annotatedText = AnnotatedString(
                        addedTo,
                        listOf(
                            AnnotatedString.Range(
                                SpanStyle(color = colorResource(UiCoreR.color.text_primary_reverse)),
                                startIndex,
                                subtitle.length + startIndex
                            )
                        )
                    )
                    Text(
                        text = annotatedText,
                        modifier = Modifier.clickable { onMagazineClicked() },
                        color = colorResource(UiCoreR.color.text_secondary_reverse),
                        maxLines = 1,
                        style = TextStyles.Default.topBarText
                    )
                }
            }
        }
        // Bottom padding that matches the 16dp spacer at the top of the column.
        Spacer(Modifier.height(16.dp))
    }
}
