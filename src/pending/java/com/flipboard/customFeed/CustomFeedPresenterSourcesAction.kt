/*
 * A zero-argument callback holding a focus manager and a handler that receives the Sources section
 * state.
 */
package com.flipboard.customFeed

import androidx.compose.ui.focus.FocusManager

// Clears focus, then reports the Sources section.
internal class CustomFeedPresenterSourcesAction(
    private val focusManager: FocusManager,
    private val onEvent: (ExpandableSectionState) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Focus is cleared before the event fires.
        focusManager.clearFocus()
        onEvent(ExpandableSectionState.Sources)
    }
}
