/*
 * A keyboard action that runs onClear, then clears focus without forcing it, and only then
 * switches the page to Default.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

internal class ClearFocusThenDefault(
    private val onClear: () -> Unit,
    private val focusManager: FocusManager,
    private val onDefault: (CustomFeedPage) -> Unit
) : (KeyboardActionScope) -> Unit {
    override fun invoke(sourceScope: KeyboardActionScope) {
        onClear()
        focusManager.clearFocus(false)
        onDefault(CustomFeedPage.Default)
    }
}
