/*
 * Picks a path by the enabled flag fixed at construction. When true, it runs onClear, clears focus
 * unforced and shows Default. Otherwise it shows EditTitle first, then requests focus.
 */
package com.flipboard.customFeed

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester

internal class ToggleSourceAction(
    private val enabled: Boolean,
    private val onClear: () -> Unit,
    private val focusManager: FocusManager,
    private val onPage: (CustomFeedPage) -> Unit,
    private val focusRequester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        if (enabled) {
            onClear()
            focusManager.clearFocus(false)
            onPage(CustomFeedPage.Default)
        } else {
            onPage(CustomFeedPage.EditTitle)
            focusRequester.requestFocus()
        }
    }
}
