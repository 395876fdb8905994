/*
 * Draws the flip composer, made of a caption step and a link-entry step. CreateFlipScreen is
 * stateless: the caller supplies the status, the text and the mention suggestions, and gets every
 * tap back through callbacks. The area below the caption shows either the mention suggestions or
 * the flipped content that FlipContent picks from the status. StatusRow serves the waiting and
 * failed statuses. UrlEntryScreen keeps its own address text and passes it on trimmed.
 */
package com.flipboard.flip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import app.mentions.TextFieldWithMentions
import avatar.Avatar
import coil.compose.AsyncImage
import com.flipboard.ui.core.R
import mention.ServiceType
import mentions.Mention
import mentions.MentionsString
import ui.button.FLButtonDefaults
import ui.button.FLButtonWithLoading
import ui.button.FLIconButtonVector
import ui.button.FLOutlineButton
import ui.theme.FLTextStyles
import ui.theme.FLTextFieldDefaults
import flipboard.core.R as CoreR

/**
 * The flip's content step: the caption with its mentions (and the users offered for the name
 * being typed), what is flipped (a link, an image or an item, or the ways to add one while there
 * is none), and the button that flips or, while captioning, goes on.
 */
@Composable
fun CreateFlipScreen(
    status: FlipStatus,
    targetServiceId: String?,
    isAddingCaption: Boolean,
    mentionsEnabled: Boolean,
    avatarUrl: String?,
    userName: String,
    mentionSuggestions: List<Mention>,
    canChangeContent: Boolean,
    isPosting: Boolean,
    placeholder: () -> String?,
    textFieldValue: TextFieldValue,
    mentionsString: MentionsString,
    onTextChanged: (TextFieldValue) -> TextFieldValue,
    onMentionSelected: (Mention) -> Unit,
    onDismissSuggestions: () -> Unit,
    onGalleryClicked: () -> Unit,
    onCameraClicked: () -> Unit,
    onLinkClicked: () -> Unit,
    onBackPressed: () -> Unit,
    onClearStatus: () -> Unit,
    onDone: () -> Unit,
) {
    // The whole step fills the screen on the primary surface colour.
    Column(Modifier.fillMaxSize().background(colorResource(R.color.surface_primary))) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            FLIconButtonVector(Icons.Filled.ArrowBack, onBackPressed, tintColor = colorResource(R.color.text_primary))
            Spacer(Modifier.weight(1f))
            // Labelled Done while captioning and Flip otherwise. The button is disabled during
            // posting and, outside captioning, for any status other than Draft or ExistingItem.
            FLButtonWithLoading(
                text = stringResource(if (isAddingCaption) CoreR.string.done_button else CoreR.string.flip_button),
                onClick = onDone,
                modifier = Modifier.padding(end = 16.dp),
                isLoading = isPosting,
                enabled = !isPosting && (isAddingCaption || status is FlipStatus.Draft || status is FlipStatus.ExistingItem),
                colors = FLButtonDefaults.textColors(),
            )
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Avatar(40.dp, userName, avatarUrl, Modifier.padding(vertical = 8.dp))
            Spacer(Modifier.width(8.dp))
            // Branches are tried in order. For example, a SelectedWebsite flipped to an external
            // service still gets the link placeholder, because the first branch wins.
            val placeholderId = when {
                status is FlipStatus.SelectedWebsite || status is FlipStatus.FetchingError -> CoreR.string.flip_compose_caption_placeholder_link
                status is FlipStatus.UploadedImage -> CoreR.string.flip_compose_caption_placeholder_image
                targetServiceId != null && targetServiceId != ServiceType.flipboard.name -> CoreR.string.flip_compose_caption_placeholder_external
                else -> CoreR.string.flip_compose_caption_placeholder_default
            }
            // The field is disabled while posting, and a non-null placeholder() overrides the
            // chosen string.
            TextFieldWithMentions(
                modifier = Modifier.fillMaxWidth().height(120.dp),
                mentionsString = mentionsString,
                value = textFieldValue,
                onValueChange = { onTextChanged(it) },
                maxLines = 20,
                enabled = !isPosting,
                placeholder = placeholder() ?: stringResource(placeholderId),
                singleLine = false,
            )
        }
        // Suggestions take the whole remaining height in place of the content. While captioning
        // with no suggestions, nothing is drawn below the field.
        if (mentionsEnabled && mentionSuggestions.isNotEmpty()) {
            LazyColumn(Modifier.fillMaxWidth().weight(1f).background(colorResource(R.color.surface_secondary))) {
                // Keys must be unique, because a LazyColumn rejects duplicate keys, so each
                // suggestion needs its own remoteId.
                items(mentionSuggestions, key = { it.remoteId }) { mention ->
                    Row(Modifier.fillMaxWidth().clickable { onMentionSelected(mention) }.padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Avatar(32.dp, mention.displayName, mention.imageUrl)
                        Spacer(Modifier.width(8.dp))
                        Text(mention.displayName, color = colorResource(R.color.text_primary), style = FLTextStyles.Body.bold)
                    }
                }
                // The cancel button is the last list item, so it scrolls along with the
                // suggestions.
                item { FLOutlineButton(stringResource(CoreR.string.cancel_button), onDismissSuggestions, Modifier.padding(16.dp)) }
            }
        } else if (!isAddingCaption) {
            // Content is hidden while the caption is being added.
            FlipContent(status, canChangeContent, onGalleryClicked, onCameraClicked, onLinkClicked, onClearStatus)
        }
    }
}

/** What is flipped, as the status tells it; with nothing yet, the ways to add something. */
@Composable
private fun FlipContent(
    status: FlipStatus,
    canChangeContent: Boolean,
    onGalleryClicked: () -> Unit,
    onCameraClicked: () -> Unit,
    onLinkClicked: () -> Unit,
    onClearStatus: () -> Unit,
) {
    // Shared by every branch below that takes a modifier.
    val modifier = Modifier.fillMaxWidth().padding(16.dp)
    when (status) {
        // Without permission to change the content, Processing shows nothing at all.
        FlipStatus.Processing -> if (canChangeContent) {
            Row(modifier) {
                FLOutlineButton(stringResource(CoreR.string.flip_compose_add_link), onLinkClicked)
                Spacer(Modifier.width(8.dp))
                FLOutlineButton(stringResource(CoreR.string.flip_compose_add_photo), onGalleryClicked)
                Spacer(Modifier.width(8.dp))
                FLOutlineButton(stringResource(CoreR.string.flip_compose_take_photo), onCameraClicked)
            }
        }
        // Both statuses share the same texts, with a spinner and a close button.
        FlipStatus.Uploading, FlipStatus.Submitting -> StatusRow(
            stringResource(CoreR.string.flip_compose_loading_state_processing_title),
            stringResource(CoreR.string.flip_compose_loading_state_processing_description), true, onClearStatus)
        // The fetch of a link shows its own texts, also with a spinner.
        FlipStatus.Fetching -> StatusRow(
            stringResource(CoreR.string.flip_compose_loading_state_flip_title),
            stringResource(CoreR.string.flip_compose_loading_state_flip_description), true, onClearStatus)
        is FlipStatus.FetchingError -> StatusRow(
            stringResource(CoreR.string.flip_compose_loading_state_error_title),
            stringResource(CoreR.string.flip_compose_loading_state_error_web_description_format, status.host), false, onClearStatus)
        is FlipStatus.SelectedWebsite -> Column(modifier) {
            // The preview image is drawn only when the page supplied one.
            status.image?.let { AsyncImage(it, null, Modifier.fillMaxWidth().height(160.dp)) }
            // Falls back to the bare link when the page has no title.
            Text(status.title ?: status.link, color = colorResource(R.color.text_primary), style = FLTextStyles.Title.regular)
            (status.publisher ?: status.by)?.let { Text(it, color = colorResource(R.color.text_tertiary), style = FLTextStyles.Label.medium) }
            // The description is capped at three lines.
            status.description?.let { Text(it, color = colorResource(R.color.text_primary), maxLines = 3, style = FLTextStyles.Body.small) }
        }
        is FlipStatus.UploadedImage -> AsyncImage(status.url, null, modifier.height(200.dp))
        is FlipStatus.ExistingArticle -> Column(modifier) {
            // Only an empty title falls back to the url; a title of spaces is kept as it is.
            Text(status.title.ifEmpty { status.url }, color = colorResource(R.color.text_primary), style = FLTextStyles.Title.regular)
            Text(status.commentary, color = colorResource(R.color.text_primary), maxLines = 3, style = FLTextStyles.Body.small)
        }
        is FlipStatus.ExistingStatus -> Column(modifier) {
            // The image is drawn only for image statuses, loaded from feedUrl.
            if (status.isImage) AsyncImage(status.feedUrl, null, Modifier.fillMaxWidth().height(160.dp))
            Text(status.commentary, color = colorResource(R.color.text_primary), style = FLTextStyles.Body.regular)
        }
        else -> Unit
    }
}

/** A step being waited for (with a progress mark) or one that failed, which the user can take back. */
@Composable
private fun StatusRow(title: String, description: String, loading: Boolean, onClose: () -> Unit) {
    // The text column takes the space between the spinner and the close button.
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Failures pass loading as false, so they get no spinner.
        if (loading) CircularProgressIndicator(Modifier.padding(end = 12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = colorResource(R.color.text_primary), style = FLTextStyles.Title.small)
            Text(description, color = colorResource(R.color.text_tertiary), style = FLTextStyles.Body.small)
        }
        // The close button is shown in every case, letting the user drop the pending or failed
        // content.
        FLIconButtonVector(Icons.Filled.Close, onClose, tintColor = colorResource(R.color.text_primary))
    }
}

/** The link step: the user types the address of the page to flip. */
@Composable
fun UrlEntryScreen(onUrlEntered: (String) -> Unit, onBackPressed: () -> Unit) {
    // Kept with remember, so the text survives recomposition but not a configuration change.
    var url by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(colorResource(R.color.surface_primary))) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            FLIconButtonVector(Icons.Filled.ArrowBack, onBackPressed, tintColor = colorResource(R.color.text_primary))
            Spacer(Modifier.weight(1f))
            // The address is trimmed before it is handed on, and a blank entry such as "  " keeps
            // the button disabled.
            FLButtonWithLoading(stringResource(CoreR.string.done_button), onClick = { onUrlEntered(url.trim()) },
                modifier = Modifier.padding(end = 16.dp), enabled = url.isNotBlank(), colors = FLButtonDefaults.textColors())
        }
        // Single line, so the Enter key cannot insert a line break into the address.
        TextField(
            value = url,
            onValueChange = { url = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text(stringResource(CoreR.string.flip_compose_url_hint)) },
            singleLine = true,
            colors = FLTextFieldDefaults.colors(),
        )
    }
}
