/*
 * The commentCount state holds the last seen first visible index, and the selectedTab state holds
 * the last seen scroll offset.
 */
package com.flipboard.commentary

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Compares the list position with the remembered one, then remembers the current position.
 */
internal class TabCountSync(
    private val tabState: LazyListState,
    private val commentCount: MutableState<Int>,
    private val selectedTab: MutableState<Int>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The result is true when the list moved toward its start. For example, a previous index
        // of 5 and a current index of 3 gives true; with equal indexes, a previous offset of 40
        // against a current offset of 60 gives false.
        val listUpdated = if (CommentaryPresenter.getCommentCountState(commentCount) != tabState.firstVisibleItemIndex) {
            CommentaryPresenter.getCommentCountState(commentCount) > tabState.firstVisibleItemIndex
        } else {
            CommentaryPresenter.getSelectedTabState(selectedTab) >= tabState.firstVisibleItemScrollOffset
        }
        CommentaryPresenter.setCommentCountState(commentCount, tabState.firstVisibleItemIndex)
        CommentaryPresenter.setSelectedTabState(selectedTab, tabState.firstVisibleItemScrollOffset)
        return listUpdated
    }

}
