/*
 * Composable pieces for a comment widget: a count label row, icon buttons for new comments and
 * replies, and an overflow button that opens a dropdown of actions. The overflow menu keeps its
 * own expanded flag, opens on the icon click and closes on dismissal or after an item's action.
 * Each item's text comes from getActionLabelRes. The other buttons hand the caller's click lambda
 * straight to FLIconButtonRes and hold no state.
 */
package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.flipboard.data.models.Commentary
import flipboard.core.R
import ui.button.FLIconButtonRes
import ui.theme.FLTextStyles
import com.flipboard.ui.core.R as UiCoreR

/**
 * Shows the given text at full width on the primary surface colour, with 16dp padding on three
 * sides and 8dp at the bottom.
 */
@Composable
public fun ItemCountsText(countDisplay: String) {
  Text(
    text = countDisplay,
    modifier = Modifier.fillMaxWidth()
      .background(colorResource(UiCoreR.color.surface_primary))
      .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
    color = colorResource(UiCoreR.color.text_tertiary),
    style = FLTextStyles.Label.medium,
  )
}

@Composable
public fun MoreActionsOverflowButton(
  modifier: Modifier,
  iconTint: Color,
  commentary: Commentary?,
  overflowOptions: List<OverflowMenuOption>,
) {
  // remember keeps the flag across recompositions, and it starts false, so the menu stays hidden
  // until the icon is tapped.
  var menuExpanded by remember { mutableStateOf(false) }
  // The Box wraps both the icon and the DropdownMenu, so the menu is placed against the button.
  Box(modifier) {
    FLIconButtonRes(
      resId = R.drawable.ic_overflow,
      onClick = { menuExpanded = true },
      tintColor = iconTint,
    )
    DropdownMenu(
      expanded = menuExpanded,
      onDismissRequest = { menuExpanded = false },
    ) {
      // Each option runs on the commentary when there is one, and the menu closes only after that
      // action returns.
      overflowOptions.forEach { option ->
        DropdownMenuItem(
          onClick = {
            commentary?.let(option.onAction)
            menuExpanded = false
          },
        ) {
          Text(
            text = stringResource(getActionLabelRes(option.optionType)),
            style = FLTextStyles.Body.regular,
          )
        }
      }
    }
  }
}

/**
 * Unlike ReplyButton, iconTint has a default here, so callers may leave it out.
 */
@Composable
public fun NewCommentButton(
  modifier: Modifier,
  iconTint: Color = Color.Unspecified,
  onSelect: () -> Unit,
) {
  FLIconButtonRes(
    resId = R.drawable.ic_blnc_comment,
    onClick = onSelect,
    modifier = modifier,
    tintColor = iconTint,
  )
}

@Composable
public fun ReplyButton(
  modifier: Modifier,
  iconTint: Color,
  onSelect: () -> Unit,
) {
  FLIconButtonRes(
    resId = R.drawable.ic_reply_action,
    onClick = onSelect,
    modifier = modifier,
    tintColor = iconTint,
  )
}

/**
 * The when has no else branch, so a new option type will not compile until it is given a label
 * here.
 */
public fun getActionLabelRes(type: OverflowMenuOptionType): Int {
  return when (type) {
    OverflowMenuOptionType.COPY -> R.string.copy_button
    OverflowMenuOptionType.BLOCK -> R.string.block_user_confirm_button
    OverflowMenuOptionType.REPORT -> R.string.flag_inappropriate
    OverflowMenuOptionType.MUTE -> R.string.hide_confirm_button
    OverflowMenuOptionType.REMOVE -> R.string.action_sheet_remove_comment
  }
}
