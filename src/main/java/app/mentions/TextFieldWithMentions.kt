/*
 * Renders an editable field whose raw TextFieldValue the caller updates through onValueChange,
 * while the drawn text is rebuilt from mentionsString in the visual transformation. A
 * caption-styled error can appear under the field. The caller owns both value and mentionsString
 * and has to keep them in step, since only mentionsString decides what is drawn.
 */
package app.mentions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import mentions.MentionsString
import ui.theme.FLTextFieldDefaults
import ui.theme.FLTextStyles

// Text field whose content is drawn with styled mentions; an error message can be shown below it
@Composable
fun TextFieldWithMentions(
    modifier : Modifier = Modifier,
    mentionsString: MentionsString,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    maxLines: Int = 1,
    textStyle: TextStyle = FLTextStyles.Body.regular,
    textColor: Color = colorResource(com.flipboard.ui.core.R.color.text_primary),
    cursorColor: Color = colorResource(flipboard.core.R.color.brand_red),
    placeholderColor: Color = colorResource(com.flipboard.ui.core.R.color.text_primary),
    showError: Boolean = false,
    errorMessage: String? = null,
    enabled: Boolean = true,
    placeholder: String? = null,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    // The caller's modifier goes on the column, so its size and placement cover the field and the
    // error text together.
    Column(modifier = modifier) {
        // weight(1f) gives the field the column's height left over after the error text is
        // measured.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            visualTransformation = VisualTransformation {
                // The text passed to the transformation is not used; the styled string comes from
                // mentionsString. OffsetMapping.Identity maps each cursor offset to itself, so the
                // built string has to be exactly as long as value.text.
                TransformedText(
                    buildMentionsAnnotatedString(
                        mentionsText(mentionsString),
                        textStyle,
                        textColor,
                        placeholderColor,
                        cursorColor
                    ),
                    OffsetMapping.Identity
                )
            },
            colors = FLTextFieldDefaults.colors(),
            placeholder = {
                if (placeholder != null) {
                    // With a null placeholder the slot is still passed but draws nothing.
                    Text(placeholder, style = textStyle)
                }
            },
            enabled = enabled,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
        )
        // Both conditions are needed: showError true with a null message shows nothing, and a
        // message with showError false stays hidden.
        if (showError && errorMessage != null) {
            Text(
                errorMessage,
                modifier = Modifier.padding(8.dp),
                style = MaterialTheme.typography.caption,
                color = colorResource(flipboard.core.R.color.brand_red),
            )
        }
    }
}
