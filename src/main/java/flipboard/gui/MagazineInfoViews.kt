/*
 * Compose pieces for a magazine info screen: a top bar with back navigation and a follow or owner
 * badge, a header row with thumbnail, title and contributor names, owner edit and delete buttons,
 * a description, contributor rows with their section header, and a notifications toggle. None of
 * these composables keeps its own state with remember. The action state, contributor action,
 * editing flags and switch value all come in as parameters, and every tap is reported through a
 * callback lambda, so the caller owns the state and must recompose with new values for anything to
 * change. ActionButton is shared by TopBar and ContributorItem. InfoHeader builds its contributor
 * line through generateContributorsDisplayString.
 */
package flipboard.gui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import avatar.Avatar
import com.flipboard.data.models.Commentary
import flipboard.core.R
import flipboard.gui.MagazineInfoViewModel.ContributorAction
import flipboard.gui.MagazineInfoViewModel.MagazineActionState
import flipboard.gui.section.join
import ui.theme.FLTextStyles
import ui.button.FLIconButtonRes
import ui.button.FLIconButtonVector
import ui.button.FLTextButton

/**
 * Full-width header bar with the back arrow on the left and the action badge on the right. onMore
 * is only invoked when ActionButton allows clicks, which is in the Follow and Unfollow states.
 */
@Composable
internal fun TopBar(
    action: MagazineActionState,
    onBack: () -> Unit,
    onMore: () -> Unit,
) {
    Row(
        modifier = Modifier
            .background(colorResource(id = R.color.magazine_info_header_background))
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        FLIconButtonVector(Icons.Outlined.ArrowBack, { onBack() }, tintColor = colorResource(id = com.flipboard.ui.core.R.color.text_primary))
        // The weighted spacer takes all the free width, which pushes the action badge to the far
        // end of the row.
        Spacer(modifier = Modifier.weight(1f))

        ActionButton(action = action, onClick = onMore)
        // Trailing gap so the badge does not touch the screen edge; the row itself has no
        // horizontal padding.
        Spacer(modifier = Modifier.width(16.dp))
    }
}

/**
 * Pill-shaped badge whose label, text colour, fill and border are each chosen from the action
 * state. For example, Follow gives the follow label in gray on a white fill, and Owner gives white
 * text on the owner blue fill. Any state not named in a branch falls to the else case, which is an
 * empty label with white text and a white border.
 */
@Composable
private fun ActionButton(action: MagazineActionState, onClick: () -> Unit) {
    val actionText = when (action) {
        MagazineActionState.Owner -> stringResource(id = R.string.magazine_info_owner)
        MagazineActionState.Follow -> stringResource(id = R.string.social_button_follow)
        MagazineActionState.Unfollow -> stringResource(id = R.string.unfollow_button)
        else -> ""
    }

    val actionTextColor = when (action) {
        MagazineActionState.Follow -> colorResource(id = R.color.gray)
        else -> colorResource(id = R.color.white)
    }

    // Unfollow and any other unlisted state get Color.Unspecified, so no fill is painted and only
    // the white border outlines the badge.
    val backgroundColor = when (action) {
        MagazineActionState.Owner -> colorResource(id = R.color.magazine_info_owner_blue)
        MagazineActionState.Follow -> colorResource(id = R.color.white)
        else -> Color.Unspecified
    }

    val borderColor = when (action) {
        MagazineActionState.Owner -> BorderStroke(1.dp, colorResource(id = R.color.magazine_info_owner_blue))
        MagazineActionState.Follow -> BorderStroke(1.dp, colorResource(id = R.color.white))
        else -> BorderStroke(1.dp, colorResource(id = R.color.white))
    }

    // In the None state the badge is animated out instead of rendering with an empty label.
    val isVisible = action != MagazineActionState.None
    AnimatedVisibility(visible = isVisible) {
        // The Owner badge is drawn but not clickable, because clicks are enabled only for Follow
        // and Unfollow. ContributorItem relies on this when it shows Owner with a no-op click.
        Box(
            modifier = Modifier
                .clickable(
                    enabled = action == MagazineActionState.Follow || action == MagazineActionState.Unfollow,
                    role = Role.Button,
                    onClick = onClick
                )
                .background(backgroundColor, RoundedCornerShape(8.dp))
                .border(borderColor, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = actionText.uppercase(),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                color = actionTextColor,
                style = TextStyle(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Default,
                    textAlign = TextAlign.Center
                )
            )
        }
    }
}

/**
 * Fixed 56 by 69 dp cover. A non-empty URL is loaded and cropped to fill the rounded frame;
 * otherwise a dark placeholder with the small logo is shown.
 */
@Composable
private fun MagazineThumbnail(title: String, image: String?) {
    val shape = RoundedCornerShape(8.dp)
    val width = 56.dp
    val height = 69.dp

    // A null URL and an empty string both take the placeholder branch, so AsyncImage is never
    // given an empty model.
    if (image.isNullOrEmpty()) {
        // border comes earlier in the modifier chain than background, so the translucent outline
        // is drawn on top of the filled surface. The trailing clip affects only the icon inside.
        Box(
            modifier = Modifier
                .width(width)
                .height(height)
                .border(BorderStroke(2.dp, colorResource(id = R.color.translucent_black_12)), shape)
                .background(colorResource(id = com.flipboard.ui.core.R.color.surface_primary_reverse), shape)
                .clip(shape),
            contentAlignment = Alignment.Center
        ) {
            // The empty content description marks the logo as decorative, and it is pinned to the
            // bottom-left corner rather than the Box's centred alignment.
            Icon(
                painter = painterResource(id = R.drawable.ic_flip_logo_small),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                tint = Color.White
            )
        }
    } else {
        AsyncImage(
            model = image,
            contentDescription = title,
            modifier = Modifier
                .width(width)
                .height(height)
                .clip(shape),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Two stacked, centred text buttons for the magazine owner: edit details in black and delete in
 * brand red. Each one only forwards its tap to the matching callback.
 */
@Composable
internal fun OwnerActions(onEdit: () -> Unit, onDelete: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        FLTextButton(
            text = stringResource(id = R.string.magazine_info_edit_magazine_details),
            onClick = onEdit,
            colors = ButtonDefaults.textButtonColors(contentColor = colorResource(id = R.color.text_black))
        )

        FLTextButton(
            text = stringResource(id = R.string.delete_section_alert_title),
            onClick = onDelete,
            colors = ButtonDefaults.textButtonColors(contentColor = colorResource(id = R.color.brand_red))
        )
    }
}

@Composable
internal fun InfoDescription(description: String) {
    Text(
        modifier = Modifier.padding(top = 24.dp),
        text = description,
        color = colorResource(id = com.flipboard.ui.core.R.color.text_secondary),
        style = FLTextStyles.Body.secondary
    )
}

/**
 * Composable only because it reads string resources, so it must be called during composition. It
 * builds a list of display names and passes it to join(3). Example: author "Ann", isYou true,
 * commentary "Carl", contributors [Bob, Carl, null]. The header is skipped because isYou is true,
 * the author becomes "Ann (suffix)", Carl is removed from the list, null is dropped, and ["Ann
 * (suffix)", "Bob"] is joined.
 */
@Composable
fun generateContributorsDisplayString(
    author: Commentary?,
    isYou: Boolean,
    magazineContributors: List<Commentary?>,
    commentary: Commentary?,
): String? {
    val contributors = mutableListOf<String?>()
    // The you-append string wrapped in parentheses, used as the suffix that marks the current
    // user's name.
    val you = "(${stringResource(id = R.string.magazine_info_contributors_you_append)})"
    // Null when there is no commentary or it has no display name; in that case the header entry is
    // never added.
    val header = commentary?.authorDisplayName?.let { "$it $you" }

    // When isYou is false, the commentary's name, with the suffix, goes first in the list. When
    // isYou is true, the suffix is attached to the author entry below instead.
    if (header != null && !isYou) {
        contributors.add(header)
    }
    if (author?.authorDisplayName != null) {
        contributors.add(if (isYou) "${author.authorDisplayName} $you" else author.authorDisplayName)
    }
    // Only the first occurrence of the current user's entry is left out
    contributors.addAll(
        (magazineContributors - commentary).mapNotNull { it?.authorDisplayName }
    )
    // Although the return type is nullable, the elvis fallback means this always returns a string,
    // possibly empty.
    return contributors.toList().join(3) ?: ""
}

/**
 * Dark header row with spacing of 16, thumbnail, 12, text column, 16 dp. The title is uppercased
 * on one line and the contributor names may wrap to three lines, both ending with an ellipsis when
 * too long.
 */
@Composable
internal fun InfoHeader(header: String, author: Commentary?, isYou: Boolean, magazineContributors: List<Commentary?>, commentary: Commentary?, image: String?) {
    // Recomputed on every recomposition of the header, because the result is not remembered.
    val contributors = generateContributorsDisplayString(author, isYou, magazineContributors, commentary)
    Row(
        modifier = Modifier
            .background(colorResource(id = R.color.magazine_info_header_background))
            .fillMaxWidth()
            .padding(vertical = 16.dp, horizontal = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(16.dp))
        MagazineThumbnail(title = header, image = image)
        Spacer(modifier = Modifier.width(12.dp))
        // Weight 1 lets the text column take the width left after the thumbnail and spacers, so
        // the ellipsis applies instead of pushing the row wider.
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f)
        ) {
            Text(
                text = header.uppercase(),
                color = colorResource(id = R.color.white),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = FLTextStyles.Title.regular
            )

            Text(
                text = contributors ?: "",
                color = colorResource(id = R.color.white),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = FLTextStyles.Body.small
            )
        }
        Spacer(modifier = Modifier.width(16.dp))
    }
}

/**
 * One row of a contributor list: avatar, name, an optional subtitle, then an owner badge or a
 * remove button. Tapping the row calls onEdit whatever the value of showEdit.
 */
@Composable
internal fun ContributorItem(
    name: String,
    subtitle: String?,
    avatar: String?,
    showEdit: Boolean,
    isFirst: Boolean = false,
    isLast: Boolean = false,
    showRemove: Boolean = false,
    onEdit: () -> Unit,
    onRemove: () -> Unit
) {
    // Rounds only the list's outer corners so consecutive rows look like one card. A single row,
    // with both isFirst and isLast true, is rounded on all four corners; a middle row is square.
    val shape = when {
        isFirst && isLast -> RoundedCornerShape(14.dp)
        isFirst -> RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
        isLast -> RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp)
        else -> RectangleShape
    }

    // The background comes before the padding, so the rounded surface covers the 8 dp band above
    // and below the content. Because clickable comes after the padding, it covers only the inner
    // area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = com.flipboard.ui.core.R.color.surface_tertiary), shape)
            .padding(vertical = 8.dp)
            .clickable(enabled = true, role = Role.Button, onClick = onEdit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.width(12.dp))

        Avatar(48.dp, name, avatar)

        Spacer(Modifier.width(16.dp))

        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = name,
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
        // showRemove shows the Owner badge instead of a remove control.
        if (showRemove) {
            // Owner badge only; tapping it does nothing
            ActionButton(action = MagazineActionState.Owner, onClick = {})
        }
        Spacer(Modifier.width(8.dp))
        // The clear button calls onRemove. It is shown only in edit mode and never on the row that
        // shows the owner badge.
        if (showEdit && !showRemove) {
            FLIconButtonRes(
                R.drawable.ic_clear_round,
                onRemove,
                Modifier,
                true,
                "",
                colorResource(id = R.color.gray45),
            )
        }
    }
}

/**
 * Section title for contributors with up to two text buttons below it: one for the contributor
 * action (leave, invite or verify) and a manage or edit button that only the owner sees when
 * showIcon is true.
 */
@Composable
internal fun ContributorHeader(
    action: MagazineActionState,
    contributorAction: ContributorAction,
    showIcon: Boolean,
    isEditing: Boolean,
    onAction: () -> Unit,
    onManage: () -> Unit
) {
    // Both buttons share this tint, so in the Leave case even the manage button turns brand red.
    val iconTint = when (contributorAction) {
        ContributorAction.Leave -> R.color.brand_red
        else -> R.color.text_black
    }

    val accessText = when (contributorAction) {
        ContributorAction.Leave -> stringResource(id = R.string.magazine_info_leave_contributors)
        ContributorAction.InviteOthers -> stringResource(id = R.string.invite_contributors_short_button)
        ContributorAction.Verify -> stringResource(id = R.string.accept_invite_magazine_cover_button)
        else -> ""
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(id = R.string.contributors_header).uppercase(),
            color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
            style = TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Default,
                letterSpacing = 0.4.sp,
                lineHeight = 18.sp
            )
        )
        Spacer(modifier = Modifier.height(12.dp))

        // Owner alone is not enough; showIcon must also be true for the manage button to appear.
        val showManage = action == MagazineActionState.Owner && showIcon

        // When the manage button follows, the action button drops its bottom padding so that only
        // one 12 dp gap ends the section.
        AnimatedVisibility(
            visible = contributorAction != ContributorAction.None,
            modifier = Modifier.padding(bottom = if (showManage) 0.dp else 12.dp)
        ) {
            FLTextButton(
                text = accessText,
                onClick = onAction,
                colors = ButtonDefaults.textButtonColors(contentColor = colorResource(id = iconTint))
            )
        }

        AnimatedVisibility(
            visible = showManage,
            modifier = Modifier.padding(bottom = 12.dp)
        ) {
            // isEditing switches the label between the edit-contributors and manage-contributors
            // strings; onManage is called the same way in both cases.
            FLTextButton(
                text = stringResource(id = if (isEditing) R.string.magazine_menu_edit_contributors else R.string.magazine_info_manage_contributors),
                onClick = onManage,
                colors = ButtonDefaults.textButtonColors(contentColor = colorResource(id = iconTint))
            )
        }
    }
}

/**
 * Notifications block: a caps title, a row with a bell icon, label and switch, a divider, then an
 * explanatory note. The on value is only displayed; changes go out through onToggle and take
 * effect when the caller passes a new value.
 */
@Composable
internal fun NotificationsSection(on: Boolean, onToggle: (Boolean) -> Unit) {
    val icon = Icons.Default.Notifications

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(id = R.string.magazine_info_notifications).uppercase(),
            color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
            style = TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Default,
                letterSpacing = 0.4.sp,
                lineHeight = 18.sp
            )
        )
        Spacer(modifier = Modifier.height(22.dp))
        // The whole row is tappable and reports the inverted current value, so tapping the label
        // works like flipping the switch.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    onToggle(!on)
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon's content description reuses the row's label string.
            Icon(
                icon,
                stringResource(id = R.string.magazine_info_content_updates),
                Modifier.size(14.dp),
                colorResource(id = com.flipboard.ui.core.R.color.icon_primary)
            )

            Spacer(modifier = Modifier.width(16.dp))
            Text(
                stringResource(id = R.string.magazine_info_content_updates),
                modifier = Modifier
                    .wrapContentHeight()
                    .weight(1f),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                style = FLTextStyles.Body.regular
            )
            // The switch reports the value it is being moved to. Both paths call onToggle with a
            // Boolean, so the caller must set on from that argument instead of flipping its own
            // copy.
            Switch(
                checked = on,
                onCheckedChange = onToggle,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = colorResource(id = R.color.brand_red),
                    uncheckedThumbColor = colorResource(id = com.flipboard.ui.core.R.color.divider_tertiary)
                )
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Divider(color = colorResource(id = R.color.gray45))
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = stringResource(id = R.string.magazine_info_turn_on_updates_explanation),
            color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
            style = FLTextStyles.Body.small
        )
    }
}
