/*
 * Holds the likes of one commentary item for the UI: setting the item triggers a fetch through the
 * repository, and the fetched pair fills a comment list flow and a LikesState flow, both exposed
 * read-only.
 */
package com.flipboard.commentary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Commentary
import commentarycore.CommentaryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LikesCommentaryViewModel(private val commentaryRepository: CommentaryRepository) : ViewModel() {

    private val stateFlow = MutableStateFlow<LikesState>(LikesState.Idle)
    private val commentsFlow = MutableStateFlow<List<Commentary>>(listOf())

    lateinit var commentItem: CommentaryItem
        private set

    // stores the item whose likes are shown and loads them
    fun setCommentItem(commentItem: CommentaryItem) {
        this.commentItem = commentItem
        refresh()
    }

    /**
     * Needs commentItem set first, otherwise the lateinit read inside the coroutine throws; each
     * call launches a new fetch tied to viewModelScope.
     */
    fun refresh() {
        viewModelScope.launch {
            val likesData = commentaryRepository.fetchLikes(commentItem)
            // The first element of the fetched pair is the commentary list, the second the
            // resulting LikesState.
            commentsFlow.value = likesData.first
            stateFlow.value = likesData.second
        }
    }

    fun observeState(): StateFlow<LikesState> = stateFlow.asStateFlow()

    fun observeComments(): Flow<List<Commentary>> = commentsFlow.asStateFlow()

}
