/*
 * Compose pieces for a custom feed form: a moving shimmer brush drawn by a loading placeholder
 * pill, a text field with an optional red caption under it, and a pill-shaped profile chip that
 * can be toggled. rememberShimmerGradient feeds DomainLoadingItem. FeedFieldEntry keeps no text of
 * its own: the caller holds the text and updates it through onValueChange. FilterProfileItem keeps
 * its own highlight state and reports it to onClicked on every click.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldColors
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import avatar.Avatar
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import ui.theme.FLTextFieldDefaults
import ui.theme.FLTextStyles
import ui.util.scaleDownOnPress

/** The moving light of a placeholder being loaded. */
@Composable
fun rememberShimmerGradient(): Brush {
    // The offset climbs from 0 to 1000 over 1200 ms, then jumps back to 0. The light band is 300
    // px wide and ends at the offset, so at offset 500 it spans 200 to 500 and is brightest at
    // 350. Past both ends, the default clamp tile mode keeps the base colour.
    val offset by rememberInfiniteTransition(label = "shimmer").animateFloat(0f, 1000f, infiniteRepeatable(tween(1200)), label = "shimmer offset")
    val base = colorResource(com.flipboard.ui.core.R.color.surface_tertiary)
    val light = colorResource(com.flipboard.ui.core.R.color.surface_secondary)
    return Brush.linearGradient(listOf(base, light, base), start = Offset(offset - 300f, 0f), end = Offset(offset, 0f))
}

@Composable
fun DomainLoadingItem(width: Dp) {

    // Every loading item starts its own infinite transition, so each pill animates on its own.
    val shimmerGradient = rememberShimmerGradient()

    // The padding is applied before the size, so the drawn pill is exactly 32 dp by width. Its
    // layout slot is 8 dp larger each way, and the clip and background stay inside the margin.
    Box(
        modifier = Modifier
            .padding(4.dp)
            .height(32.dp)
            .width(width)
            .clip(RoundedCornerShape(8.dp))
            .background(
                brush = shimmerGradient
            )
    )
}


@Composable
fun FeedFieldEntry(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    maxLines: Int = 1,
    textStyle: TextStyle = FLTextStyles.Body.regular,
    colors: TextFieldColors = FLTextFieldDefaults.colors(),
    showLabel: Boolean = false,
    label: String? = null,
    enabled: Boolean = true,
    subLabel: String? = null,
    singleLine: Boolean = true,
    focusRequester: FocusRequester = FocusRequester(),
    onFocusChanged: (FocusState) -> Unit = {},
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {

    Column(modifier = modifier) {
        // When singleLine is true, the Material TextField uses one line and ignores maxLines. So
        // maxLines only takes effect when the caller also passes singleLine = false.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .onFocusChanged(onFocusChanged)
                .focusRequester(focusRequester),
            enabled = enabled,
            textStyle = textStyle,
            // The sub label is shown as the placeholder of the empty field.
            placeholder = {
                if (subLabel != null) {
                    Text(subLabel, style = textStyle)
                }
            },
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            colors = colors
        )
        // The caption appears only when both flags allow it: a label passed with showLabel false
        // stays hidden. It sits below the field, not inside it.
        if (showLabel && label != null) {
            Text(
                label,
                modifier = Modifier.padding(8.dp),
                color = colorResource(flipboard.core.R.color.brand_red),
                style = MaterialTheme.typography.caption
            )
        }
    }
}

@Composable
fun FilterProfileItem(
    modifier: Modifier = Modifier,
    text: String,
    shortName: String?,
    isSelected: Boolean = true,
    enabled: Boolean,
    onClicked: (Boolean) -> Unit
) {
    // Without keys, remember computes the highlight only on the first composition. Later changes
    // to enabled or isSelected from the caller do not reset it. For example, enabled false with
    // isSelected true starts unhighlighted, yet clicks still toggle it.
    var isHighlighted by remember { mutableStateOf(enabled && isSelected) }
    // Background and text colours swap together with the highlight, so both follow the same state.
    val backgroundColor = if (isHighlighted) colorResource(id = flipboard.core.R.color.brand_red) else colorResource(id = com.flipboard.ui.core.R.color.surface_secondary)
    val contentColor = if (isHighlighted) colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse) else colorResource(id = com.flipboard.ui.core.R.color.text_secondary)

    Surface(
        modifier = modifier
            .scaleDownOnPress()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true)
            ) {
                // Only a selectable item toggles its highlight; the callback always gets the current state.
                if (isSelected) {
                    isHighlighted = !isHighlighted
                }
                // When isSelected is false, the highlight starts false and never flips, so every
                // click reports false.
                onClicked(isHighlighted)
            },
        shape = RoundedCornerShape(36.dp),
        color = backgroundColor,
        elevation = 4.dp
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When shortName is null, the full text is passed to Avatar instead.
            Avatar(34.dp, shortName ?: text, null)
            // The name stays on one line and ends with an ellipsis when it is too long for the
            // chip.
            Text(
                text,
                modifier = Modifier.padding(start = 4.dp, end = 12.dp),
                color = contentColor,
                textAlign = TextAlign.Start,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = FLTextStyles.Label.medium
            )
        }
    }
}
