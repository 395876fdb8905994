/*
 * Wraps focusRequester.requestFocus() as a no-argument callback, asking for focus on every call.
 */
package com.flipboard.customFeed

import androidx.compose.ui.focus.FocusRequester

internal class RequestFocusAction(
    private val focusRequester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        focusRequester.requestFocus()
    }
}
