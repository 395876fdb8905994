/*
 * Composables for a custom feed filter screen: a button with a dashed outline for adding a filter,
 * and a domain chip that can be toggled. Both take their colors from resources. The button picks
 * its content color from the system dark theme setting, and the chip picks its colors from its own
 * checked state. The chip keeps its checked flag in local state, flips it on click only when
 * enabled, and passes the resulting value to the caller. A private helper draws a check icon over
 * a filled square with a border.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ui.theme.FLTextStyles

@Composable
fun AddFilterButtonDashed(
    modifier: Modifier = Modifier,
    text: String,
    onClick: () -> Unit
) {
    // In dark theme the icon and label both use the reverse primary text color, and otherwise the
    // normal primary text color.
    val color = if (isSystemInDarkTheme()) {
        colorResource(com.flipboard.ui.core.R.color.text_primary_reverse)
    } else {
        colorResource(com.flipboard.ui.core.R.color.text_primary)
    }

    val brandRed = colorResource(flipboard.core.R.color.brand_red)
    // The dash pattern is measured in pixels: 16 on, then 8 off, so every 24-pixel stretch of the
    // outline holds one 16-pixel dash. Phase 0 starts the path with a dash.
    val intervals = floatArrayOf(16f, 8f)

    Box(
        modifier = modifier
            .clickable(
                interactionSource = MutableInteractionSource(),
                indication = ripple(bounded = true),
                onClick = onClick
            )
            // dashed outline drawn behind the button content
            .drawBehind {
                // No corner radius is passed, so the default zero radius gives square corners. The
                // stroke is 6 pixels rather than dp, so its visible thickness changes with screen
                // density, and it is centered on the bounds.
                drawRoundRect(
                    color = brandRed,
                    style = Stroke(width = 6f, pathEffect = PathEffect.dashPathEffect(intervals, 0f))
                )
            }
    ) {
        // This padding keeps the icon and label clear of the dashed outline. The Row sets no
        // spacing, so the two sit directly side by side.
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {

            Icon(
                Icons.Filled.Add,
                contentDescription = "Add Filter",
                modifier = Modifier
                    .size(16.dp)
                    .align(Alignment.CenterVertically),
                tint = color
            )

            // The label is uppercased and held to one unwrapped line, so a long filter name cannot
            // make the button taller.
            Text(
                modifier = Modifier.align(Alignment.CenterVertically),
                text = text.uppercase(),
                color = color,
                softWrap = false,
                maxLines = 1,
                style = FLTextStyles.Label.medium
            )

        }
    }
}

/**
 * By default this draws a 24dp square filled with brand red, outlined in light gray, with a
 * light-gray check inset 4dp. The background is applied before the border, so the border is drawn
 * over the fill.
 */
@Composable
private fun BorderedCheckBox(
    modifier: Modifier = Modifier.size(24.dp),
    backgroundColor: Color = colorResource(flipboard.core.R.color.brand_red),
    borderStroke: BorderStroke = BorderStroke(1.dp, Color.LightGray),
) {
    Box(
        modifier = modifier
            .background(backgroundColor)
            .border(borderStroke)
    ) {
        Icon(
            Icons.Default.Check,
            contentDescription = "selected item check",
            modifier = Modifier
                .fillMaxSize()
                .padding(4.dp),
            tint = Color.LightGray
        )

    }
}

@Composable
fun DomainItem(
    modifier: Modifier = Modifier,
    text: String,
    domainEnabled: Boolean,
    isEnabled: Boolean = true,
    onClicked: (Boolean) -> Unit
) {

    // The chip starts checked only when both domainEnabled and isEnabled are true. Because
    // remember has no keys, later changes to either parameter do not reset this value.
    var isChecked by remember {
        mutableStateOf(domainEnabled && isEnabled)
    }

    // The background and label colors follow isChecked together: checked gives brand red with
    // reverse text, and unchecked gives the secondary surface with secondary text.
    val backgroundColor = if (isChecked) {
        colorResource(flipboard.core.R.color.brand_red)
    } else {
        colorResource(com.flipboard.ui.core.R.color.surface_secondary)
    }

    val textColor = if (isChecked) {
        colorResource(com.flipboard.ui.core.R.color.text_primary_reverse)
    } else {
        colorResource(com.flipboard.ui.core.R.color.text_secondary)
    }

    Surface(
        modifier = modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = ripple(bounded = true),
            onClick = {
                if (isEnabled) {
                    // With isEnabled false the flag stays as it is, but onClicked still fires with
                    // the unchanged value. With isEnabled true, clicking an unchecked chip reports
                    // true.
                    isChecked = !isChecked
                }
                onClicked(isChecked)
            }
        ),
        shape = RoundedCornerShape(8.dp),
        color = backgroundColor,
        elevation = 4.dp
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 0.dp)
        ) {

            // The icon tint stays at the primary text color whatever the checked state, unlike the
            // label.
            Icon(
                painter = painterResource(flipboard.core.R.drawable.ic_filter_source_domain),
                contentDescription = "filter source domain item",
                modifier = Modifier
                    .size(16.dp)
                    .align(Alignment.CenterVertically),
                tint = colorResource(com.flipboard.ui.core.R.color.text_primary)
            )

            // The fixed 34dp height sets the chip's height, and the label is centered vertically
            // inside it.
            Box(
                modifier = Modifier.height(34.dp),
                contentAlignment = Alignment.Center
            ) {

                Text(
                    text = text.uppercase(),
                    modifier = Modifier.padding(8.dp),
                    color = textColor,
                    textAlign = TextAlign.Start,
                    softWrap = false,
                    maxLines = 1,
                    style = FLTextStyles.Label.medium
                )

            }
        }
    }
}
