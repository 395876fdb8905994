/*
 * Pairs an overflow menu option type with its action on a commentary.
 */
package commentary

import com.flipboard.data.models.Commentary

data class OverflowMenuOption(
    val optionType: OverflowMenuOptionType,
    val onAction: (Commentary) -> Unit,
)
