/*
 * Renders a tappable, pill-shaped source entry with an avatar, a one-line title and an optional
 * subtitle, and keeps its own selected state locally. A tap may flip that state and then passes
 * the resulting value to onClicked. The state also picks the background and text colours on the
 * next recomposition.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import avatar.userAvatarWithBadge
import com.flipboard.ui.core.R
import flipboard.core.R as CoreResources
import modifiers.scaleDownOnPress
import theme.TextStyles

@Composable
fun SourceProfileItem(
    modifier: Modifier = Modifier,
    text: String,
    image: String?,
    subtitle: String?,
    canBeToggled: Boolean = true,
    highlighted: Boolean,
    onClicked: (flagToDisplayIndicator: Boolean) -> Unit,
) {
    // remember has no key, so this state is seeded from highlighted only once, and later changes
    // to highlighted do not reset it. When canBeToggled is false the item starts unselected and
    // stays that way.
    var selected by remember { mutableStateOf(highlighted && canBeToggled) }
    // Selected items get the brand red background with the reversed text colour; unselected ones
    // use the secondary surface and text colours.
    val backgroundColor =
        if (selected) colorResource(CoreResources.color.brand_red) else colorResource(
            R.color.surface_secondary
        )
    val contentColor = if (selected) colorResource(R.color.text_primary_reverse) else colorResource(
        R.color.text_secondary
    )
    val profileModifier = modifier
        .scaleDownOnPress()
        .clickable(
            interactionSource = MutableInteractionSource(),
            indication = rememberRipple(bounded = true)
        ) {
            // Only toggleable items flip their selection before reporting it
            if (canBeToggled) {
                selected = !selected
            }
            // Reports the state after any flip. A toggleable item that starts unselected sends
            // true on the first tap and false on the second, while a non-toggleable item always
            // sends false.
            onClicked(selected)
        }
    Surface(
        modifier = profileModifier,
        shape = RoundedCornerShape(36.dp),
        color = backgroundColor,
        elevation = 4.dp
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            userAvatarWithBadge(
                size = 42.dp,
                title = text,
                image = image,
                showPlaceholder = true,
            )
            Column(
                modifier = Modifier
                    .padding(start = 4.dp, end = 20.dp, top = 4.dp, bottom = 6.dp)
            ) {
                // The title is held to a single line and ends in an ellipsis when it is too long.
                Text(
                    text = text,
                    color = contentColor,
                    textAlign = TextAlign.Start,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyles.GilSans.semiBold
                )
                // The subtitle line is laid out only when subtitle is non-null, so items without
                // one are shorter.
                subtitle?.let {
                    Text(
                        text = subtitle,
                        color = contentColor,
                        textAlign = TextAlign.Start,
                        softWrap = false,
                        maxLines = 1,
                        style = TextStyles.Kievit.book
                    )
                }
            }
        }
    }
}
