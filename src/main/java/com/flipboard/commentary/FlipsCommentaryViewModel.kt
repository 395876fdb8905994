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

/**
 * ViewModel for managing flips sheet data state.
 */
class FlipsCommentaryViewModel(
    private val commentaryRepository: CommentaryRepository
) : ViewModel() {
    
    /**
     * Starts empty, so collectors see an empty list before any fetch completes.
     */
    private val _comments = MutableStateFlow<List<Commentary>>(emptyList())
    val comments: Flow<List<Commentary>>
        get() = _comments.asStateFlow()
    
    private val _likesState = MutableStateFlow<LikesState>(LikesState.Idle)
    val likesState: StateFlow<LikesState>
        get() = _likesState.asStateFlow()
    
    /**
     * Reading this before setCommentItem throws UninitializedPropertyAccessException.
     */
    private lateinit var commentItem: CommentaryItem
    
    /**
     * Returns the comment item; throws if it has not been set yet.
     */
    fun currentCommentItem(): CommentaryItem = commentItem
    
    /**
     * Sets the comment item and triggers initial load.
     */
    fun setCommentItem(item: CommentaryItem) {
        // Assigned before refresh because the launched fetch reads it.
        this.commentItem = item
        refresh()
    }
    
    /**
     * Refreshes the flips (comments) and likes data.
     */
    fun refresh() {
        // Each call starts its own fetch; overlapping fetches publish as they finish, so the last
        // to finish wins.
        viewModelScope.launch {
            val result = commentaryRepository.fetchFlipsAndLikes(
                currentCommentItem()
            )
            
            // Both values come from the same result, pairing comments with likes.
            _comments.value = result.first
            _likesState.value = result.second
        }
    }
}
