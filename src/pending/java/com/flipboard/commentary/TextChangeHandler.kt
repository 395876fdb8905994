package com.flipboard.commentary

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Handles text input changes by updating state and delegating to callback
 */
internal class TextChangeHandler(
    private val callback: (TextFieldValue) -> Unit,
    private val state: MutableState<Boolean>
) : (TextFieldValue) -> Unit {
    override fun invoke(textFieldValue: TextFieldValue) {
        // The flag is set before the callback runs, and is true exactly when the new text is
        // non-empty.
        CommentaryPresenter.setBooleanState(state, textFieldValue.text.isNotEmpty())
        callback(textFieldValue)
    }
}
