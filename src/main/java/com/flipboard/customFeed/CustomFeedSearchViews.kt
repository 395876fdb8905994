/*
 * Builds three Compose pieces for a custom feed search screen: a tappable feed row that keeps its
 * own checked state and reports each tap, a pill-shaped search field whose text belongs to the
 * caller, and a chevron button that animates its rotation from an expanded flag. The pieces share
 * no state. Callers pass values in and receive changes only through the callbacks. The row is the
 * one piece that holds state of its own, seeded once from its arguments.
 */
package com.flipboard.customFeed

import android.view.KeyEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import avatar.Avatar
import ui.button.FLIconButtonRes
import ui.button.FLIconButtonVector
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import ui.theme.FLTextStyles
import com.flipboard.ui.core.R as UiR
import flipboard.core.R as CoreR

@Composable
fun RssFeedItem(
    modifier: Modifier = Modifier,
    text: String,
    iconUrl: String?,
    subtitle: String?,
    selectable: Boolean = true,
    initialChecked: Boolean,
    onClicked: (Boolean) -> Unit
) {
    // The state is remembered once, so later changes to initialChecked or selectable do not reset
    // it. A row that isn't selectable always starts unchecked: initialChecked = true with
    // selectable = false gives false.
    var checked by remember { mutableStateOf(initialChecked && selectable) }
    // Checked rows get the brand red background with reversed text. Unchecked rows use the
    // secondary surface and secondary text.
    val background = if (checked) colorResource(CoreR.color.brand_red) else colorResource(UiR.color.surface_secondary)
    val textColor = if (checked) colorResource(UiR.color.text_primary_reverse) else colorResource(UiR.color.text_secondary)

    Surface(
        modifier = modifier.fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true)
            ) {
                // A non-selectable row never toggles, but onClicked still fires, and always with
                // false, because checked cannot have become true.
                if (selectable) {
                    checked = !checked
                }
                // The callback receives the value after the toggle, so tapping an unchecked
                // selectable row reports true.
                onClicked(checked)
            },
        shape = RoundedCornerShape(8.dp),
        color = background,
        elevation = 4.dp
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {

            Avatar(32.dp, text, iconUrl, Modifier.padding(horizontal = 4.dp, vertical = 4.dp))

            Column(modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 20.dp, bottom = 6.dp)) {
                // Title and subtitle are each held to one ellipsized line, so long feed names keep
                // the row height fixed.
                Text(
                    text = text,
                    color = textColor,
                    textAlign = TextAlign.Start,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = FLTextStyles.Title.regular
                )
                // The subtitle line is left out only when it is null; an empty string still adds a
                // Text with no content.
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        color = textColor,
                        textAlign = TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = FLTextStyles.Body.secondary
                    )
                }
            }
        }
    }
}

@Composable
fun SearchBar(
    modifier: Modifier = Modifier,
    searchBarText: String,
    onValueChanged: (String) -> Unit,
    onClearClicked: () -> Unit
) {
    // The focus manager is captured here so that both the Enter key handler and the IME search
    // action can clear focus.
    val focusManager = LocalFocusManager.current
    val searchBarModifier = modifier
        .wrapContentHeight()
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 8.dp)
        .onKeyEvent { event ->
            // The enter key drops the focus so the keyboard closes
            when (event.nativeKeyEvent.keyCode) {
                // Enter is consumed by returning true, while every other key returns false and
                // reaches the text field as usual.
                KeyEvent.KEYCODE_ENTER -> {
                    focusManager.clearFocus()
                    true
                }

                else -> false
            }
        }
    // Transparent borders in both focus states hide the outline, leaving only the tertiary
    // background inside the rounded shape.
    val customTextFieldColors = TextFieldDefaults.outlinedTextFieldColors(
        textColor = colorResource(
            UiR.color.surface_primary_reverse_emphasis
        ),
        backgroundColor = colorResource(
            UiR.color.surface_tertiary
        ),
        focusedBorderColor = Color.Transparent,
        unfocusedBorderColor = Color.Transparent
    )

    // The field is controlled: its value comes only from searchBarText, and edits go out through
    // onValueChanged. The caller must pass the new text back, or typing appears to do nothing.
    OutlinedTextField(
        value = searchBarText,
        onValueChange = onValueChanged,
        modifier = searchBarModifier,
        textStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        leadingIcon = {
            Icon(Icons.Filled.Search, contentDescription = null)
        },
        trailingIcon = {
            AnimatedVisibility(visible = searchBarText.isNotEmpty()) {
                // The clear button is shown only while the text is non-empty. It only calls
                // onClearClicked, so emptying the text is the caller's job.
                FLIconButtonVector(Icons.Filled.Close, onClearClicked, tintColor = colorResource(UiR.color.text_primary))
            }
        },
        placeholder = {
            Text(
                text = stringResource(id = CoreR.string.search_hint),
                fontSize = 14.sp,
                color = colorResource(UiR.color.text_tertiary)
            )
        },
        keyboardOptions = KeyboardOptions(autoCorrect = false, imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
        singleLine = true,
        shape = RoundedCornerShape(50.dp),
        colors = customTextFieldColors
    )
}

@Composable
fun ShowMoreExpandableButton(expanded: Boolean, onExpandClicked: () -> Unit) {
    // The transition follows expanded and starts a new animation each time the flag flips.
    val seeMoreTransitionState: Transition<Boolean> =
        updateTransition(expanded, label = "Show more transition")

    // The target angle is 90 degrees when expanded and -90 when collapsed, so each toggle turns
    // the chevron 180 degrees over a default tween.
    val seeMoreRotation by seeMoreTransitionState.animateFloat(
        label = "Show more animation",
        transitionSpec = { tween() }) { enabledState ->
        if (enabledState) 90f else -90f
    }

    // The rotation is applied to the 24 dp icon button, so the chevron turns about the center of
    // that box.
    FLIconButtonRes(
        CoreR.drawable.ic_chevron,
        onClick = onExpandClicked,
        modifier = Modifier
            .rotate(seeMoreRotation)
            .size(24.dp)
    )
}
