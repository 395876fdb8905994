package com.flipboard.commentary

import mentions.Mention

/**
 * Adds the selected mention and passes the updated text to the commentary view model.
 */
internal class MentionSelectionHandler(
    private val presenter: CommentaryPresenter
) : (Mention) -> Unit {
    override fun invoke(it: Mention) {
        presenter.mentionsViewModel.addMention(it)
        // Read after addMention so the comment text includes the added mention.
        presenter.commentaryViewModel.setCommentText(presenter.mentionsViewModel.mentionsStringState.value.text)
    }
}
