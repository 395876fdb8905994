/*
 * Clears focus without forcing it, then tells onPage to show the Filters page.
 */
package com.flipboard.customFeed

import androidx.compose.ui.focus.FocusManager

internal class FiltersClickAction(
    private val focusManager: FocusManager,
    private val onPage: (CustomFeedPage) -> Unit
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus(false)
        onPage(CustomFeedPage.Filters)
    }
}
