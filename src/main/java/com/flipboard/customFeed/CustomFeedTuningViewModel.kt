/*
 * Loads an existing board for a section, offers the viewed item's related topics, source domain or
 * author as exclusion filters, and writes the user's checked choices back to the board.
 * loadBoardInfo must run first: it stores the board in selection and the board's existing
 * exclusive filters in selectedTopics, then populateTopics publishes the candidate list to topics
 * and DataResults to state. setTopicChecked flips entries in topics as the user taps them.
 * onDoneClicked compares topics against selectedTopics to build the edit list it sends through the
 * repository, and reports progress through state.
 */
package com.flipboard.customFeed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.customFeed.CustomFeedTuningUiState.DataError
import com.flipboard.customFeed.CustomFeedTuningUiState.DataLoading
import com.flipboard.customFeed.CustomFeedTuningUiState.DataResults
import com.flipboard.customFeed.CustomFeedTuningUiState.UpdateFeedComplete
import com.flipboard.customFeed.CustomFeedTuningUiState.UpdateFeedError
import com.flipboard.customFeed.CustomFeedTuningUiState.UpdateFeedLoading
import com.flipboard.customFeed.FeedSourceType.Domain
import com.flipboard.customFeed.FeedSourceType.Profile
import com.flipboard.customFeed.FeedSourceType.Topic
import com.flipboard.customFeed.FilterType.Exclusive
import com.flipboard.networking.flap.data.SubSectionLinkType
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.config
import flipboard.service.Section
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import com.flipboard.repository.RepositoryResult.RepositoryFailure
import com.flipboard.repository.RepositoryResult.RepositorySuccess

class CustomFeedTuningViewModel(private val customFeedRepository: CustomFeedRepository) : ViewModel() {

    /**
     * Board from the last successful load; it stays null until then, and onDoneClicked reports
     * UpdateFeedError while it is null.
     */
    private var selection: BoardFeedSources? = null

    private val mutableState = MutableStateFlow<CustomFeedTuningUiState>(DataLoading)
    val state: StateFlow<CustomFeedTuningUiState> = mutableState

    private val mutableTopics = MutableStateFlow(emptyList<FilteredFeedSource>())
    val topics: StateFlow<List<FilteredFeedSource>> = mutableTopics
    /**
     * Exclusive filters the board already had when loaded. Each load clears it first, and
     * populateTopics and onDoneClicked read it to tell new choices from old ones.
     */
    private val selectedTopics: MutableList<FilteredFeedSource> = mutableListOf()

    /**
     * Matches by remoteId, sets the flag on that entry object itself and publishes a copied list;
     * an unknown id leaves every flag as it was.
     */
    private fun selectTopic(t: FilteredFeedSource) {
        val l = mutableTopics.value.toMutableList()
        val index = l.indexOfFirst { it.remoteId == t.remoteId }
        if (index != -1) {
            l[index].isSelected = true
        }
        mutableTopics.value = l
    }

    private fun deselectTopic(t: FilteredFeedSource) {
        val l = mutableTopics.value.toMutableList()
        val index = l.indexOfFirst { it.remoteId == t.remoteId }
        if (index != -1) {
            l[index].isSelected = false
        }
        mutableTopics.value = l
    }

    fun loadBoardInfo(item: FeedItem, section: Section, ) {
        getExistingBoardInfo(item, section)
    }

    private fun getExistingBoardInfo(item: FeedItem, section: Section) {
        // Runs on the IO dispatcher so the repository call stays off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            selectedTopics.clear()
            val b = customFeedRepository.getExistingBoard(section)
            if (b is RepositoryFailure) {
                mutableState.value = DataError
            } else if (b is RepositorySuccess) {
                // Only the first result is used. A success with no results is an error.
                val r = b.data.results.firstOrNull()
                if (r != null) {
                    // Only source subsections are kept as the board's feed sources
                    val l = r.subsections.filter { it.subSectionLinkType == SubSectionLinkType.SOURCE }
                    // Subsections that cannot be converted are dropped instead of failing the
                    // load.
                    val feedSources = l.mapNotNull { s -> s.toSubSectionSource() }
                    selection = BoardFeedSources(
                        r,
                        section,
                        feedSources
                    )
                    //Todo should this cause UI state to show as loading?
                    selectedTopics.addAll(
                        r.toSectionFilterSources().filter { it.filterType == Exclusive }
                    )
                    // Runs only after selectedTopics is filled, because populateTopics marks each
                    // candidate as checked by looking it up there.
                    populateTopics(item)
                } else {
                    mutableState.value = DataError
                }
            }
        }
    }

    private fun populateTopics(item: FeedItem) {
        val list = mutableListOf<FilteredFeedSource>()

        list.addAll(item.relatedTopics.map { t ->
            FilteredFeedSource(t.remoteid.orEmpty(), t.title.orEmpty(), null, Topic, Exclusive, null, null)
        })

        var displayText: String? = null
        var remoteId: String? = null
        var showProfile = false

        val sourceDomain = item.sourceDomain
        // A domain entry is offered only for a mutable item whose domain is not in the configured
        // immune list, and then no profile entry is added.
        if (item.canMute && sourceDomain != null  && !config.muteImmuneDomainList.contains(sourceDomain)) {
            displayText = sourceDomain
            remoteId = FeedSource.topicIdFor(sourceDomain)
            list.add(
                FilteredFeedSource(remoteId, displayText, null, Domain, Exclusive, null, null))
        } else {
            val sectionLink: FeedSectionLink? = item.authorSectionLink
            // The item's own author fields win, and the author section link is used only when they
            // are incomplete. Either one needs a display name, a service and a username or user
            // id.
            if (item.authorDisplayName != null && item.service != null && (item.authorUsername != null || item.userid != null)) {
                showProfile = true
                displayText = item.authorDisplayName
                remoteId = item.remoteid
            } else if (sectionLink != null) {
                if (sectionLink.authorDisplayName != null && sectionLink.service != null && (sectionLink.authorUsername != null || sectionLink.userID != null)) {
                    showProfile = true
                    displayText = sectionLink.authorDisplayName
                    remoteId = sectionLink.remoteid
                }
            }
            if (showProfile) {
                list.add(
                    FilteredFeedSource(
                        remoteId ?: "Bad remote ID",
                        displayText ?: "Bad display text",
                        null,
                        Profile,
                        Exclusive,
                        null,
                        null,
                    ))
            }
        }
        // contains compares with equals, so an entry starts checked only when it equals one of the
        // board's existing exclusive filters, such as a related topic the board already excludes.
        val newTopics = list.toList().map { t ->
            t.isSelected = selectedTopics.contains(t)
            t
        }
        mutableTopics.value = newTopics
        mutableState.value = DataResults
    }


    fun onDoneClicked() {
        viewModelScope.launch(Dispatchers.IO) {
            // Example: the board had A and C, and the user unchecked A, kept C and checked B. The
            // first part of edits keeps C and drops A, the second adds B, so edits is [C, B].
            mutableState.value = UpdateFeedLoading
            // Previously selected sources that were not unchecked, plus newly checked ones
            val edits = selectedTopics.filter { s -> topics.value.none { t -> t.remoteId == s.remoteId && !t.isSelected } } + (topics.value.filter { t -> t.isSelected && !selectedTopics.contains(t)})
            // With nothing to send or remove, the flow finishes without a repository call.
            if (edits.isEmpty() && selectedTopics.isEmpty()) {
                mutableState.value = UpdateFeedComplete
                return@launch
            }
            // Copies the var property into a local so the null check smart-casts and the value
            // passed below stays fixed.
            val selection = selection
            if (selection != null) {
                val title = selection.boardResult.title
                val description = selection.boardResult.description
                // The title and description come from the loaded board and are passed back as they
                // were.
                val r = customFeedRepository.updateExistingBoard(selection, title, description, null, selection.feedSources, edits)
                if (r is RepositoryFailure) {
                    mutableState.value = UpdateFeedError
                } else if (r is RepositorySuccess) {
                    mutableState.value = UpdateFeedComplete
                }
            } else {
                mutableState.value = UpdateFeedError
            }
        }
    }

    /**
     * The entry is found by remoteId, not by object identity.
     */
    fun setTopicChecked(filterSource: FilteredFeedSource, isChecked: Boolean) {
        if (isChecked) selectTopic(filterSource) else deselectTopic(filterSource)
    }

}
