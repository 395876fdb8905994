/*
 * Clears the current focus first, then runs the given completion action.
 */
package com.flipboard.commentary

import androidx.compose.ui.focus.FocusManager

internal class ClearFocusAndInvoke(
    private val focusManager: FocusManager,
    private val onDone: () -> Unit
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        onDone()
    }
}
