/*
 * Applies a shared boolean to the view model's selection, then hides the toxic comment dialog.
 */
package com.flipboard.commentary

import kotlin.jvm.internal.Ref

/**
 * Applies the selection and hides the toxic comment dialog.
 */
internal class SelectionUpdateAction(
    private val presenter: CommentaryPresenter,
    private val selection: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        // The Ref is read at invoke time, so writes made through it earlier are applied.
        CommentaryPresenter.getCommentaryViewModel(this.presenter).updateSelection(this.selection.element)
        CommentaryPresenter.getCommentaryViewModel(this.presenter).setToxicCommentDialogVisible(false)
    }
}
