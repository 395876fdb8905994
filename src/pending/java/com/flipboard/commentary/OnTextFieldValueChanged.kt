/*
 * Sends each edit to both view models: the commentary view model gets only the text, the mentions
 * view model the whole TextFieldValue.
 */
package com.flipboard.commentary

import androidx.compose.ui.text.input.TextFieldValue

internal class OnTextFieldValueChanged(private val presenter: CommentaryPresenter) : (TextFieldValue) -> Unit {
    override fun invoke(textFieldValue: TextFieldValue) {
        presenter.commentaryViewModel.updateCommentText(textFieldValue.text)
        presenter.mentionsViewModel.onTextFieldValueChanged(textFieldValue)
    }
}
