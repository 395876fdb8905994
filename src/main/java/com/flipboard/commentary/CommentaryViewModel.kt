package com.flipboard.commentary

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.NetworkResult
import commentary.CommentTab
import commentarycore.CommentThread
import commentarycore.CommentaryItem
import commentarycore.emptyCommentThread
import flipboard.gui.section.ItemLinkOpener
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import mentions.MentionsString

/**
 * The commentary sheet of one item: its comment thread with more pages on demand, the comment
 * being posted (with flap's request to confirm a text that may offend), and the removal, report and
 * block of a comment, each after the user confirms it.
 */
class CommentaryViewModel(private val repository: CommentaryRepository) : ViewModel() {
    lateinit var commentItem: CommentaryItem
        private set

    var selectedTab by mutableStateOf(CommentTab.COMMENTS)
        private set

    var isCaptionExpanded by mutableStateOf(false)
        private set

    var isLoading by mutableStateOf(true)
        private set

    var isSubmittingComment by mutableStateOf(false)
        private set

    private val replyTargetState = mutableStateOf<CommentaryHeader?>(null)

    /** The comment or flip being answered, whose author the draft starts with. */
    val replyTarget: CommentaryHeader?
        get() = replyTargetState.value

    private val thread = MutableStateFlow(emptyCommentThread())
    val commentThreadFlow: Flow<CommentThread> = thread

    private val mutableCommentCount = MutableStateFlow(0)
    val commentCount: StateFlow<Int> = mutableCommentCount

    private val mutableErrorState = MutableStateFlow<CommentaryErrorState>(CommentaryErrorState.None)
    val genericErrorState: StateFlow<CommentaryErrorState> = mutableErrorState

    /** The comment that the open confirmation (remove, report or block) is about. */
    private var confirmingComment: Commentary? = null

    var isDeleteConfirmationVisible by mutableStateOf(false)
        private set

    var isReportConfirmationVisible by mutableStateOf(false)
        private set

    var isBlockUserConfirmationVisible by mutableStateOf(false)
        private set

    var isToxicCommentConfirmationVisible by mutableStateOf(false)
        private set

    /** What flap said of the comment awaiting confirmation; empty for its usual warning. */
    var toxicCommentMessage by mutableStateOf("")
        private set

    /** The comment awaiting confirmation, and what to do once it is posted. */
    private var pendingComment: Pair<MentionsString, () -> Unit>? = null

    fun initialize(commentItem: CommentaryItem, expandCaptionOnOpen: Boolean, commentaryDisplayType: CommentTab) {
        this.commentItem = commentItem
        isCaptionExpanded = expandCaptionOnOpen
        selectedTab = commentaryDisplayType
    }

    fun setReplyTarget(target: CommentaryHeader?) {
        replyTargetState.value = target
    }

    /** Opens a section the commentary links to (an author, a magazine, a mentioned user). */
    fun openSectionLink(activity: Activity, link: ValidSectionLink) {
        ItemLinkOpener.forLink(link, null, null).open(activity, "commentary")
    }

    /** Loads the thread again from its first page. */
    fun refresh() {
        viewModelScope.launch { load(null) }
    }

    fun loadMoreComments() {
        viewModelScope.launch { load(thread.value) }
    }

    private suspend fun load(after: CommentThread?) {
        when (val result = repository.fetchComments(commentItem, after)) {
            is NetworkResult.NetworkSuccess -> {
                thread.value = result.data
                mutableCommentCount.value = result.data.commentCount
            }
            is NetworkResult.NetworkError -> mutableErrorState.value = CommentaryErrorState.Error(result.error)
        }
        isLoading = false
    }

    fun clearGenericError() {
        mutableErrorState.value = CommentaryErrorState.None
    }

    /** Posts the draft, as a reply to [replyTarget] when there is one; [onPosted] runs once it is in the thread. */
    fun submitComment(mentionsString: MentionsString, onPosted: () -> Unit) {
        post(mentionsString, false, onPosted)
    }

    /** Posts the comment that flap asked to confirm, as it is. */
    fun postCommentAnyway() {
        isToxicCommentConfirmationVisible = false
        pendingComment?.let { (mentionsString, onPosted) -> post(mentionsString, true, onPosted) }
    }

    /** Goes back to editing the comment that flap asked to confirm. */
    fun dismissToxicCommentConfirmation() {
        isToxicCommentConfirmationVisible = false
        pendingComment = null
    }

    private fun post(mentionsString: MentionsString, force: Boolean, onPosted: () -> Unit) {
        isSubmittingComment = true
        val parentId = (replyTarget as? CommentaryHeader.FromCommentary)?.commentary?.id
        viewModelScope.launch {
            when (val result = repository.postComment(commentItem, mentionsString.text.trim(), mentionsString.mentions.toList(), parentId, force)) {
                CommentaryRepository.PostResult.Posted -> {
                    pendingComment = null
                    setReplyTarget(null)
                    load(null)
                    onPosted()
                }
                is CommentaryRepository.PostResult.NeedsConfirmation -> {
                    pendingComment = mentionsString to onPosted
                    toxicCommentMessage = result.message.orEmpty()
                    isToxicCommentConfirmationVisible = true
                }
                is CommentaryRepository.PostResult.Failed -> mutableErrorState.value = CommentaryErrorState.Error(result.error)
            }
            isSubmittingComment = false
        }
    }

    fun showDeleteConfirmation(comment: Commentary) {
        confirmingComment = comment
        isDeleteConfirmationVisible = true
    }

    fun dismissDeleteConfirmation() {
        isDeleteConfirmationVisible = false
    }

    fun confirmDeleteComment() {
        isDeleteConfirmationVisible = false
        act { repository.deleteComment(commentItem, it) }
    }

    fun showReportConfirmation(comment: Commentary) {
        confirmingComment = comment
        isReportConfirmationVisible = true
    }

    fun dismissReportConfirmation() {
        isReportConfirmationVisible = false
    }

    fun confirmReportComment() {
        isReportConfirmationVisible = false
        act { repository.reportComment(commentItem, it) }
    }

    fun showBlockUserConfirmation(comment: Commentary) {
        confirmingComment = comment
        isBlockUserConfirmationVisible = true
    }

    fun dismissBlockUserConfirmation() {
        isBlockUserConfirmationVisible = false
    }

    fun confirmBlockUser() {
        isBlockUserConfirmationVisible = false
        act { repository.blockAuthor(it) }
    }

    /** Runs the confirmed action on its comment, then shows the thread as flap now has it. */
    private fun act(action: suspend (Commentary) -> Throwable?) {
        val comment = confirmingComment ?: return
        confirmingComment = null
        viewModelScope.launch {
            action(comment)?.let { mutableErrorState.value = CommentaryErrorState.Error(it) }
            load(null)
        }
    }
}
