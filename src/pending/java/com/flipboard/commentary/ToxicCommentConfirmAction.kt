/*
 * Confirms posting a comment flagged as toxic. It posts with the activity, the current mentions
 * value and true, and passes a DismissSheetAction that updates the sheet state and clears
 * mentions.
 */
package com.flipboard.commentary

import kotlin.jvm.internal.Ref
import v0.f_2

/**
 * Confirms the toxic comment dialog action.
 */
internal class ToxicCommentConfirmAction(
    private val flag: Ref.BooleanRef,
    private val presenter: CommentaryPresenter,
    private val sheetState: f_2
) : () -> Unit {
    override fun invoke() {
        // The shared flag is cleared before posting, so other holders of this Ref see false.
        this.flag.element = false
        val commentaryViewModel = CommentaryPresenter.getCommentaryViewModel(this.presenter)
        val activity = CommentaryPresenter.getActivity(this.presenter)
        // The mentions value is read at the moment of confirmation.
        val sentSectionLink = CommentaryPresenter.getMentionsViewModel(this.presenter).getState().value
        commentaryViewModel.postComment(activity, sentSectionLink, true, DismissSheetAction(this.sheetState, this.presenter))
    }
}
