/*
 * Reusable Compose pieces for building a custom feed: a two-tab switch between following and
 * recommended content, a selectable magazine card, and shimmering placeholders shown while such
 * content loads. The switch and the card keep no feed data themselves; they report taps through
 * their callbacks and leave the caller to act on them. The magazine card stacks a cover image, a
 * darkening layer with its text, and a fading check mark in one box, so later children draw over
 * earlier ones. The loading items use the same 96dp height as the card, which lets them hold the
 * card's place.
 */
package com.flipboard.customFeed

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.collections.listOf
import modifiers.pressScale
import theme.TextStyles

@Composable
fun FollowingOrRecommendedTextSwitch(
    checked: Boolean,
    onClick: () -> Unit = {}
) {
    val tabs = listOf("Following", "Recommended")
    // A checked switch selects the second tab, so true means "Recommended" and false means
    // "Following".
    val selectedIndex = if (checked) 1 else 0

    TabRow(
        selectedTabIndex = selectedIndex,
        modifier = Modifier.width(300.dp).height(48.dp),
        backgroundColor = colorResource(com.flipboard.ui.core.R.color.surface_primary),
        contentColor = colorResource(flipboard.core.R.color.brand_red)
    ) {
        tabs.forEachIndexed { index, textRef ->
            val selected = selectedIndex == index

            Tab(
                selected = selected,
                onClick = {
                    if (selectedIndex != index) {
                        // The callback gets no index and fires only when the tapped tab is not
                        // already selected. With checked false, tapping "Recommended" (index 1)
                        // calls onClick, while tapping "Following" (index 0) does nothing. The
                        // caller is expected to flip checked so that the selection moves.
                        onClick()
                    }
                },
                modifier = Modifier,
                text = {
                    Text(textRef)
                }
            )
        }
    }
}

/**
 * Shows a magazine as a 96dp card with a cropped cover image or a grey fill, an uppercase title of
 * up to two lines, an optional subtitle and caption, and a check mark that toggles on tap.
 */
@Composable
fun MagazineItem(
    modifier: Modifier = Modifier,
    text: String,
    image: String?,
    subTitle: String?,
    caption: String?,
    enabled: Boolean = true,
    checked: Boolean,
    onClicked: (Boolean) -> Unit
) {
    val selectableItemInteractionSource = MutableInteractionSource()
    // The card's own check state starts as true only when the item is both checked and enabled.
    // Because remember has no key, later changes to checked from the caller do not reset it.
    var mutableCheckState by remember { mutableStateOf(checked && enabled) }
    val textColor = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse)
    Card(
        modifier = modifier
            .height(96.dp)
            .pressScale()
            .clickable(
                interactionSource = selectableItemInteractionSource,
                indication = rememberRipple(bounded = true),
                onClick = {
                    if (enabled) {
                        mutableCheckState = !mutableCheckState // Toggle the check state when the item is clicked if it's enabled
                    }
                    onClicked.invoke(mutableCheckState) // Call onClicked with the updated check state
                }
            ),
        elevation = 4.dp
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // A null, empty or whitespace-only image URL gets a flat grey box rather than an image
            // request. A failing or still-loading request shows the secondary surface colour.
            if (image.isNullOrBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(flipboard.core.R.color.gray_light))
                )
            } else {
                AsyncImage(
                    model = image,
                    contentDescription = text,
                    modifier = Modifier.fillMaxSize(),
                    placeholder = ColorPainter(colorResource(com.flipboard.ui.core.R.color.surface_secondary)),
                    error = ColorPainter(colorResource(com.flipboard.ui.core.R.color.surface_secondary)),
                    contentScale = ContentScale.Crop
                )
            }

            // This column fills the whole card and is tinted, so the text stays readable over any
            // cover image.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(flipboard.core.R.color.image_foreground_darkening_gray_40))
                    .padding(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 6.dp)
            ) {
                // The title is uppercased before display and ends with an ellipsis if it needs
                // more than two lines.
                Text(
                    text = text.uppercase(),
                    modifier = Modifier,
                    color = textColor,
                    textAlign = TextAlign.Start,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = TextStyles.Title.medium
                )
                if (subTitle != null) {
                    Text(
                        text = subTitle,
                        modifier = Modifier,
                        color = textColor,
                        textAlign = TextAlign.Start,
                        style = TextStyles.Body.small
                    )
                }
                if (caption != null) {
                    Text(
                        text = caption,
                        modifier = Modifier,
                        color = textColor,
                        textAlign = TextAlign.Start,
                        style = TextStyles.Body.small
                    )
                }
            }

            // The check mark sits in the bottom-end corner, inset by 4dp, and fades in or out over
            // 250 ms whenever the card's check state flips.
            AnimatedVisibility(
                visible = mutableCheckState,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp),
                enter = fadeIn(tween(250)),
                exit = fadeOut(tween(250))
            ) {
                Icon(Icons.Filled.CheckCircle, contentDescription = null)
            }
        }
    }
}

@Composable
fun RowScope.MagazineLoadingItem() {
    // The padding comes before the background, so the 4dp margin stays unpainted and only the
    // inner 96dp area shows the shimmer.
    Box(
        modifier = Modifier
            .padding(4.dp)
            .height(96.dp)
            .weight(1f)
            .background(shimmerBrush(targetValue = 500f))
    )
}

/**
 * Shows a pill-shaped shimmering placeholder, 32dp tall, whose width is set by the caller.
 */
@Composable
fun ProfileLoadingItem(width: Dp) {
    // The corner radius of 36dp is more than half the 32dp height, so the ends are fully rounded.
    // Clipping before drawing the background keeps the shimmer inside that shape.
    Box(
        modifier = Modifier
            .padding(4.dp)
            .height(32.dp)
            .width(width)
            .clip(RoundedCornerShape(36.dp))
            .background(shimmerBrush())
    )
}
