package com.flipboard.commentary

import v0.e_2
import v0.f_2

/**
 * Completes the toxic comment confirmation and clears the mentions input.
 */
internal class DismissSheetAction(
    private val sheetState: f_2,
    private val presenter: CommentaryPresenter
) : () -> Unit {
    override fun invoke() {
        // If the sheet-state call throws, the mentions input stays uncleared.
        e_2.a(this.sheetState, false, 1, null)
        CommentaryPresenter.getMentionsViewModel(this.presenter).clear()
    }
}
