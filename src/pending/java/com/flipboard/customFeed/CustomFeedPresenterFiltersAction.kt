/*
 * A zero-argument callback that clears focus and then reports the Filters section state to the
 * event handler.
 */
package com.flipboard.customFeed

import androidx.compose.ui.focus.FocusManager

internal class CustomFeedPresenterFiltersAction(
    private val focusManager: FocusManager,
    private val onEvent: (ExpandableSectionState) -> Unit
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        onEvent(ExpandableSectionState.Filters)
    }
}
