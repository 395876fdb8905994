/*
 * Holds the state of a custom feed editor, with one state holder per screen: landing, source
 * search, filter search and ranking. Screen changes go through navigateTo, and typing goes through
 * onSearchBarTextChanged, which reads currentScreen to decide whether a query serves the source
 * search or the filter search. Both searches write into the shared searchResultSources, so the
 * list shows whichever search ran last. initializeFeedEditing fills existingBoard, and that value
 * then decides how hasChanges and saveFeed behave. Selection flags are set in place on the
 * FeedSource objects, so a list that is already shown updates without being replaced.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.networking.flap.data.SubSectionLinkType
import com.flipboard.repository.RepositoryResult.RepositoryFailure
import com.flipboard.repository.RepositoryResult.RepositorySuccess
import extensions.subscribeOnIo
import filter.RankingKey
import flipboard.io.addSectionToHome
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import rxutil.LoggingSingleObserver

/** What the source search shows: its progress, its failure, or the suggestions or results it has. */
sealed class SelectSourcesUiState {
    /**
     * Set while a query is in flight, replacing any earlier results.
     */
    object Loading : SelectSourcesUiState()

    /**
     * On failure, onSearchBarTextChanged stores the query text that failed here.
     */
    class Error(val message: String) : SelectSourcesUiState()

    /**
     * Left open so that both Suggestions and SearchResults can be matched at once with a single
     * `is Loaded` check.
     */
    open class Loaded : SelectSourcesUiState()

    object Suggestions : Loaded()

    object SearchResults : Loaded()
}

/** What the filter search for one [filterType] shows, as [SelectSourcesUiState] does for sources. */
sealed class AddFiltersUiState(val filterType: FilterType) {
    /**
     * Each state carries its filterType, so onSearchBarTextChanged can read the current type
     * whatever the state is.
     */
    class Loading(filterType: FilterType) : AddFiltersUiState(filterType)

    class Error(filterType: FilterType, val message: String) : AddFiltersUiState(filterType)

    open class Loaded(filterType: FilterType) : AddFiltersUiState(filterType)

    class Suggestions(filterType: FilterType) : Loaded(filterType)

    class SearchResults(filterType: FilterType) : Loaded(filterType)
}

/**
 * Builds a custom feed (a board) or edits one: its title, the sources it takes content from, the
 * filters that keep in or leave out content of some topics, websites or people, and its ranking;
 * then creates or updates the board on flap.
 */
class CustomFeedViewModel(
    private val sourcesRepository: SourcesRepository,
    private val customFeedRepository: CustomFeedRepository,
    private val webdomainRepository: WebdomainRepository,
) : ViewModel() {
    /**
     * Besides choosing the screen, this also routes search text to either the filter search or the
     * source search.
     */
    val currentScreen = mutableStateOf(CustomFeedStep.Landing)
    val searchBarText = mutableStateOf("")
    val selectedRanking = mutableStateOf(RankingKey.PERSONALIZED)

    /**
     * The title is read back in onTitleDone and in initializeFeedEditing to decide whether
     * titleComplete is set.
     */
    val feedTitle = MutableStateFlow("")
    val selectedSources = MutableStateFlow(emptyList<FeedSource>())
    val selectedFilters = MutableStateFlow(emptyList<FilteredFeedSource>())
    /**
     * Shared by both searches, so leaving one search for the other can still show the previous
     * search's results until a new query finishes.
     */
    val searchResultSources = MutableStateFlow(emptyList<FeedSource>())
    val suggestedSources = MutableStateFlow(emptyList<FeedSource>())
    /**
     * Filled only by onAddFilter, with flags for the filter type it was opened for.
     */
    val filterSuggestionSources = MutableStateFlow(emptyList<FeedSource>())

    private val mutableLandingPageUiState = MutableStateFlow(LandingPageUiState())
    val landingPageUiState: StateFlow<LandingPageUiState> = mutableLandingPageUiState

    private val mutableIsSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = mutableIsSaving

    private val mutableSelectSourcesUiState = MutableStateFlow<SelectSourcesUiState>(SelectSourcesUiState.Suggestions)
    val selectSourcesUiState: StateFlow<SelectSourcesUiState> = mutableSelectSourcesUiState

    /**
     * Starts as Inclusive, so a query typed before onAddFilter runs searches with that type.
     */
    private val mutableAddFiltersUiState = MutableStateFlow<AddFiltersUiState>(AddFiltersUiState.Suggestions(FilterType.Inclusive))
    val addFiltersUiState: StateFlow<AddFiltersUiState> = mutableAddFiltersUiState

    /** The board being edited, as flap had it; null for a new feed. */
    private var existingBoard: BoardFeedSources? = null
    /**
     * Cancelled on every text change, so only the newest query can publish results.
     */
    private var searchJob: Job? = null

    val isNewFeed: Boolean
        get() = existingBoard == null

    /**
     * Empty when the user has no "flipboard" account.
     */
    val authorName: String
        get() = FlipboardManager.instance.user.getAccount("flipboard")?.name.orEmpty()

    val authorImageUrl: String
        get() = ""

    /** Loads the board of [section] to edit it. */
    fun initializeFeedEditing(section: Section) {
        // On a failed request or an empty result the coroutine returns early, leaving
        // existingBoard null, so the editor stays in new-feed mode.
        viewModelScope.launch {
            val result = customFeedRepository.getExistingBoard(section)
            val board = (result as? RepositorySuccess)?.data?.results?.firstOrNull() ?: return@launch
            // Only subsections of link type SOURCE become sources; subsections that
            // toSubSectionSource cannot convert are dropped.
            val sources = board.subsections.filter { it.subSectionLinkType == SubSectionLinkType.SOURCE }.mapNotNull { it.toSubSectionSource() }
            existingBoard = BoardFeedSources(board, section, sources)
            feedTitle.value = board.title.orEmpty()
            selectedRanking.value = RankingKey.fromResponseValue(board.ranking)
            selectedSources.value = sources
            selectedFilters.value = board.toSectionFilterSources()
            // A blank board title leaves titleComplete false, and no sources leaves hasSources
            // false.
            updateLanding { it.copy(titleComplete = feedTitle.value.isNotBlank(), hasSources = sources.isNotEmpty()) }
        }
    }

    /**
     * Applies change to the current landing state and publishes the result as the new value.
     */
    private fun updateLanding(change: (LandingPageUiState) -> LandingPageUiState) {
        mutableLandingPageUiState.value = change(mutableLandingPageUiState.value)
    }

    fun navigateTo(screen: CustomFeedStep) {
        currentScreen.value = screen
        if (screen == CustomFeedStep.AddSources) {
            // Rebuilt on each visit, with flags taken from the current selection. The state is
            // reset only when the search bar is empty, so a search still typed there keeps its
            // results.
            suggestedSources.value = applySelectedSources(sourcesRepository.getVisibleSources(FlipboardManager.instance.user), selectedSources.value)
            if (searchBarText.value.isEmpty()) mutableSelectSourcesUiState.value = SelectSourcesUiState.Suggestions
        }
    }

    fun onTitleChanged(title: String) {
        feedTitle.value = title
    }

    fun onTitleDone() {
        // A blank title changes nothing. Otherwise the title is marked complete and any open
        // section is collapsed.
        if (feedTitle.value.isNotBlank()) updateLanding { it.copy(titleComplete = true, expandableSectionState = ExpandableSectionState.Default) }
    }

    /** Opens a section of the landing page, or closes it when it is the open one. */
    fun onSectionClick(section: ExpandableSectionState) {
        // Example: clicking the open section sets Default; clicking another section switches to
        // it.
        updateLanding { it.copy(expandableSectionState = if (it.expandableSectionState == section) ExpandableSectionState.Default else section) }
    }

    fun onSourceSelected(source: FeedSource, selected: Boolean) {
        // distinct keeps a source from being listed twice, and removal drops it by equality.
        selectedSources.value = if (selected) (selectedSources.value + source).distinct() else selectedSources.value - source
        updateLanding { it.copy(hasSources = selectedSources.value.isNotEmpty()) }
        // The returned list is discarded because the flags are written onto the shown instances
        // themselves.
        applySelectedSources(searchResultSources.value + suggestedSources.value, selectedSources.value)
    }

    /**
     * The source is paired with the filter type before toggling, so the same source can be
     * selected under each type separately.
     */
    fun onFilterSourceSelected(filterType: FilterType, source: FeedSource, selected: Boolean) = onFilterToggled(source.toSelectedSource(filterType), selected)

    fun onFilterToggled(filter: FilteredFeedSource, selected: Boolean) {
        selectedFilters.value = if (selected) (selectedFilters.value + filter).distinct() else selectedFilters.value - filter
    }

    fun onRankingSelected(ranking: RankingKey) {
        selectedRanking.value = ranking
    }

    /** Opens the filter search for [filterType], suggesting topics that go with the feed's and the websites the user reads. */
    fun onAddFilter(filterType: FilterType) {
        // Loading is set and the search text cleared before navigating; navigateTo only refreshes
        // state for AddSources.
        mutableAddFiltersUiState.value = AddFiltersUiState.Loading(filterType)
        searchBarText.value = ""
        navigateTo(CustomFeedStep.AddFilters)
        viewModelScope.launch {
            // Only the remote ids of topic sources are sent for recommendations.
            val topicIds = selectedSources.value.filter { it.sourceType == FeedSourceType.Topic }.map { it.remoteId }
            // A failed request contributes no topics, while domain recommendations are still
            // added.
            val topics = (sourcesRepository.getRecommendedFilterSources(filterType, topicIds) as? RepositorySuccess)?.data.orEmpty()
            val domains = webdomainRepository.getDomainRecommendations(DOMAIN_SUGGESTIONS).map(::domainSource)
            filterSuggestionSources.value = applyFilterType(topics + domains, filterType, selectedFilters.value)
            // If the user has started typing meanwhile, the search state keeps precedence over
            // suggestions.
            if (searchBarText.value.isEmpty()) mutableAddFiltersUiState.value = AddFiltersUiState.Suggestions(filterType)
        }
    }

    fun onSearchBarCleared() = onSearchBarTextChanged("")

    /** Searches flap for sources (or, in the filter search, for topics, websites and people) as the user types. */
    fun onSearchBarTextChanged(text: String) {
        searchBarText.value = text
        searchJob?.cancel()
        // The type is read even when the source search is open, where it is simply unused.
        val filterType = mutableAddFiltersUiState.value.filterType
        val forFilters = currentScreen.value == CustomFeedStep.AddFilters
        // Blank text such as "  " returns to suggestions without any request.
        if (text.isBlank()) {
            if (forFilters) mutableAddFiltersUiState.value = AddFiltersUiState.Suggestions(filterType)
            else mutableSelectSourcesUiState.value = SelectSourcesUiState.Suggestions
            return
        }
        if (forFilters) mutableAddFiltersUiState.value = AddFiltersUiState.Loading(filterType)
        else mutableSelectSourcesUiState.value = SelectSourcesUiState.Loading
        searchJob = viewModelScope.launch {
            when (val result = sourcesRepository.getRemoteFeedSources(text)) {
                is RepositorySuccess -> {
                    // Each response entry contributes its topics, feeds, magazines and profiles,
                    // in that order.
                    val found = result.data.flatMap { it.topicSources + it.rssFeedSources + it.magazineSources + it.profileSources }
                    if (forFilters) {
                        // Closest domains are added only in the filter search, capped by
                        // DOMAIN_SUGGESTIONS.
                        val domains = webdomainRepository.getClosestDomains(text, DOMAIN_SUGGESTIONS).map(::domainSource)
                        searchResultSources.value = applyFilterType(found + domains, filterType, selectedFilters.value)
                        mutableAddFiltersUiState.value = AddFiltersUiState.SearchResults(filterType)
                    } else {
                        searchResultSources.value = applySelectedSources(found, selectedSources.value)
                        mutableSelectSourcesUiState.value = SelectSourcesUiState.SearchResults
                    }
                }
                is RepositoryFailure -> {
                    if (forFilters) mutableAddFiltersUiState.value = AddFiltersUiState.Error(filterType, text)
                    else mutableSelectSourcesUiState.value = SelectSourcesUiState.Error(text)
                }
            }
        }
    }

    /**
     * The id comes from topicIdFor(domain) and the type is Domain, so domains match filters the
     * same way as other sources.
     */
    private fun domainSource(domain: String) = FeedSource(FeedSource.topicIdFor(domain), domain, null, FeedSourceType.Domain)

    /** Whether leaving now loses something: anything entered for a new feed, or a change to the board. */
    fun hasChanges(): Boolean = existingBoard?.let {
        // For an edited board the repository compares against it; for a new feed any title, source
        // or filter counts as a change.
        customFeedRepository.hasBoardChanged(it, feedTitle.value, selectedRanking.value, selectedSources.value, selectedFilters.value)
    } ?: (feedTitle.value.isNotBlank() || selectedSources.value.isNotEmpty() || selectedFilters.value.isNotEmpty())

    /** Creates the board, or sends the changes to the one being edited; the landing page then tells that the feed is finished. */
    fun saveFeed() {
        // Cleared once the repository call returns, whether it succeeded or failed.
        mutableIsSaving.value = true
        viewModelScope.launch {
            val board = existingBoard
            val result = if (board == null) {
                // A new board sends only the source remote ids and a null description. An edit
                // passes full sources and keeps the board's own description.
                customFeedRepository.createCustomFeed(feedTitle.value, null, selectedRanking.value, selectedSources.value.map { it.remoteId }, selectedFilters.value)
            } else {
                customFeedRepository.updateExistingBoard(board, feedTitle.value, board.boardResult.description, selectedRanking.value, selectedSources.value, selectedFilters.value)
            }
            mutableIsSaving.value = false
            // A new board goes to home, as GroupMagazineHelper's does.
            if (board == null && result is RepositorySuccess) result.data.let { made ->
                addSectionToHome(Section(made.remoteid, made.feedType, made.title, made.service, null, false), "board_creation").subscribeOnIo().subscribe(LoggingSingleObserver())
            }
            // Only success marks the feed finished; a failure leaves the landing state unchanged.
            if (result is RepositorySuccess) updateLanding { it.copy(feedFinished = true) }
        }
    }

    private companion object {
        /**
         * Used both for recommended domains and for the closest domains in search.
         */
        const val DOMAIN_SUGGESTIONS = 5
    }
}
