/*
 * Renders the custom-feed flow's body by reading the current CustomFeedStep from feedState and
 * handing it, with the label "customfeedPageAnimator" and a content lambda, to o.b_2.a. The lambda
 * switches on the target step. For each step it reads the presenter's view model and the shared
 * holders for title, sources, filters, ranking, candidates and search text. It then passes their
 * current values, plus handler objects built from the view model or the presenter, to the matching
 * screen function. The Landing step also keeps a remembered Boolean holder that BackPressHandler
 * and the exit dialog content share. The top-level helpers read or write a holder's value
 * property.
 */
package com.flipboard.customFeed

import androidx.compose.ui.platform.j0_2
import filter.RankingKey
import h0.b2_2
import h0.e0_2
import h0.j2_2
import h0.l_2
import h0.n_2
import h0.w0_2

// Readers and writers for the states used by the step content
internal fun readCurrentState(state: j2_2<LandingPageUiState>): LandingPageUiState = state.value

/**
 * Assigns straight to the holder's value, so later reads of the same holder return the new flag.
 */
internal fun updateFlag(flag: w0_2<Boolean>, value: Boolean) {
    flag.value = value
}

/**
 * Does the same read as readCurrentState; renderContent reads the landing state through this
 * private copy.
 */
private fun readStateValue(state: j2_2<LandingPageUiState>): LandingPageUiState = state.value

/**
 * Reads the remembered exit-dialog holder to get the first argument passed to o.f_2.e.
 */
private fun readFlag(value: w0_2<Boolean>): Boolean = value.value

private fun writeFlag(flag: w0_2<Boolean>, value: Boolean) {
    flag.value = value
}

/**
 * Used only in the AddSources step, to read the source load state collected from the view model.
 */
private fun readSourceState(state: j2_2<LoadState>): LoadState = state.value

/**
 * Used only in the AddSources step, to read the collected source results.
 */
private fun readSourceList(state: j2_2<List<FeedSource>>): List<FeedSource> = state.value

/**
 * Reads the view model's rankingOptions holder, which the ReviewFilters step passes as its list of
 * ranking keys.
 */
private fun readFilterList(state: w0_2<List<RankingKey>>): List<RankingKey> = state.value

/**
 * Used only in the AddFilters step, to read the collected filter load state.
 */
private fun readFilterState(state: j2_2<TuningEvent>): TuningEvent = state.value

/**
 * Used only in the AddFilters step, to read the collected filter results.
 */
private fun readCandidateList(state: j2_2<List<FeedSource>>): List<FeedSource> = state.value

/**
 * Keeps no values of its own, only the presenter and the holders it reads, so each call to
 * renderContent sees the holders' current contents.
 */
internal class ContentViewBody(
    private val feedState: w0_2<CustomFeedStep>,
    private val presenter: CustomFeedPresenter,
    private val titleState: w0_2<String>,
    private val sourcesState: j2_2<List<FeedSource>>,
    private val filtersState: j2_2<List<FilteredFeedSource>>,
    private val rankingState: w0_2<RankingKey>,
    private val candidatesState: j2_2<List<FeedSource>>,
    private val searchState: j2_2<String>,
) : (l_2, Int) -> Unit {
    /**
     * Delegates to renderContent so an instance can be passed wherever a two-argument composable
     * function is expected.
     */
    override fun invoke(
        composer: l_2,
        changed: Int,
    ) {
        renderContent(composer, changed)
    }

    fun renderContent(composer: l_2, changed: Int) {
        // Renders when changed masked with 0xB is not 2, or when composer.j() is false; otherwise
        // it falls to composer.J(). For example, changed 0 gives 0 and renders, while changed 6
        // gives 6 and 0xB equal to 2, so composer.j() decides.
        if ((changed and 0xB) != 2 || !composer.j()) {
            // Every n_2.Z call here has a matching n_2.Y under the same n_2.O check after the
            // content, so the two checks must stay paired.
            if (n_2.O()) {
                n_2.Z(-1432080959, changed, -1, "com.flipboard.customFeed.CustomFeedPresenter.ContentView.<anonymous> (CustomFeedPresenter.kt:103)")
            }
            o.b_2.a(
                CustomFeedPresenter.readFeedState(feedState),
                null,
                null,
                null,
                "customfeedPageAnimator",
                o0.c_2.b(composer, 390254132, true) { _: o.g_2, targetStep: CustomFeedStep, contentComposer: l_2, innerChanged: Int ->
                    if (n_2.O()) {
                        n_2.Z(390254132, innerChanged, -1, "com.flipboard.customFeed.CustomFeedPresenter.ContentView.<anonymous>.<anonymous> (CustomFeedPresenter.kt:110)")
                    }
                    // Each branch calls contentComposer.z with its own key and ends with
                    // contentComposer.P. This keeps the pair matched whichever step is shown.
                    when (targetStep) {
                        CustomFeedStep.Landing -> {
                            contentComposer.z(-39791511)
                            // This context is read once per pass and handed only to
                            // ContextItemHandler for the landing screen.
                            val context = contentComposer.a(j0_2.g())
                            // Collects the view model's landingState into viewModelState, which
                            // supplies the current state, the in-progress flag and the completion
                            // event below.
                            val viewModelState = b2_2.b(CustomFeedPresenter.readViewModel(presenter).landingState(), null, contentComposer, 8, 1)
                            val onFinish = FinishIfDoneCoroutine(presenter, viewModelState, null)
                            // Passes FinishIfDoneCoroutine to e0_2.e keyed by the current
                            // completion event, so a new event value yields a new key.
                            e0_2.e(readStateValue(viewModelState).completionEvent(), onFinish, contentComposer, 64)
                            // Remembered visibility of the exit dialog
                            contentComposer.z(-492369756)
                            // If the composer returns the l_2.a.a() sentinel, a holder starting at
                            // false is created and stored with s. Later passes get the same holder
                            // back, so the dialog flag survives recomposition.
                            val remembered = contentComposer.A()
                            @Suppress("UNCHECKED_CAST")
                            val exitDialogState = (if (remembered === l_2.a.a()) {
                                b2_2.h(false, null, 2, null).also { contentComposer.s(it) }
                            } else {
                                remembered
                            }) as w0_2<Boolean>
                            contentComposer.P()
                            val currentState = readStateValue(viewModelState)
                            // allFilters carries the landing state's isInProgress() result, not a
                            // filter list.
                            val allFilters = readStateValue(viewModelState).isInProgress()
                            val titleFlow = CustomFeedPresenter.readTitleText(titleState)
                            // A null description becomes an empty string before it reaches the
                            // landing screen.
                            val textQuery = CustomFeedPresenter.readViewModel(presenter).descriptionText().orEmpty()
                            val isCurrentSearch = CustomFeedPresenter.readViewModel(presenter).detailText()
                            val allFeeds = CustomFeedPresenter.readSourcesList(sourcesState)
                            val filteredFeeds = CustomFeedPresenter.readReviewList(filtersState)
                            // These handler objects are each built from the current view model and
                            // are recreated on every pass through this branch.
                            val menuState = ChangeScreenReference(CustomFeedPresenter.readViewModel(presenter))
                            val selectionState = LandingPageSectionClickReference(CustomFeedPresenter.readViewModel(presenter))
                            val onTitleChange = TitleChangedReference(CustomFeedPresenter.readViewModel(presenter))
                            val onTitleEnter = TitleEnteredReference(CustomFeedPresenter.readViewModel(presenter))
                            val rankingKey = CustomFeedPresenter.readRankingState(rankingState)
                            val landingPageState = LandingPageCompleteReference(CustomFeedPresenter.readViewModel(presenter))
                            // BackPressHandler receives the same exitDialogState holder that is
                            // read for the dialog below. This is how a back press on the landing
                            // screen can change the dialog flag.
                            CustomFeedPresenter.callLandingScreen(
                                presenter,
                                currentState,
                                allFilters,
                                titleFlow,
                                textQuery,
                                isCurrentSearch,
                                rankingKey,
                                allFeeds,
                                filteredFeeds,
                                menuState,
                                ContextItemHandler(presenter, context),
                                onTitleChange,
                                onTitleEnter,
                                selectionState,
                                BackPressHandler(presenter, exitDialogState),
                                landingPageState,
                                contentComposer,
                                18874368,
                                262144,
                            )
                            // Called after the landing screen, with the exit-dialog flag as its
                            // first argument. ExitDialogContent shares the same holder, so it can
                            // reset the flag.
                            o.f_2.e(
                                readFlag(exitDialogState),
                                null,
                                null,
                                null,
                                null,
                                o0.c_2.b(contentComposer, 583509988, true, ExitDialogContent(presenter, exitDialogState)),
                                contentComposer,
                                196608,
                                30,
                            )
                            contentComposer.P()
                        }
                        CustomFeedStep.ReviewSources -> {
                            contentComposer.z(-39788625)
                            // ReviewSources only needs the shared sources list; its three handlers
                            // are built from the presenter, not the view model.
                            val sources = CustomFeedPresenter.readSourcesList(sourcesState)
                            CustomFeedPresenter.callReviewSourcesScreen(
                                presenter,
                                sources,
                                FeedSourceToggle(presenter),
                                AddSourcesAction(presenter),
                                LandingAction(presenter),
                                contentComposer,
                                32776,
                            )
                            contentComposer.P()
                        }
                        CustomFeedStep.AddSources -> {
                            contentComposer.z(-39787681)
                            // Collects the source load state and the source results as two
                            // separate holders, read just below.
                            val pager = b2_2.b(CustomFeedPresenter.readViewModel(presenter).sourceLoadState(), null, contentComposer, 8, 1)
                            val sourcesFlow = b2_2.b(CustomFeedPresenter.readViewModel(presenter).sourceResults(), null, contentComposer, 8, 1)
                            val sourceState = readSourceState(pager)
                            val feedSources = readSourceList(sourcesFlow)
                            // The candidate list and query text come from the shared holders, so
                            // AddSources and AddFilters see the same selection and search text.
                            val candidateList = CustomFeedPresenter.readFiltersList(candidatesState)
                            val queryText = CustomFeedPresenter.readSearchBarText(searchState)
                            val onSearchCancel = ClearSearchTextAction(CustomFeedPresenter.readViewModel(presenter))
                            val onQueryChange = SearchTextChangeHandler(CustomFeedPresenter.readViewModel(presenter))
                            CustomFeedPresenter.callAddSourcesScreen(
                                presenter,
                                queryText,
                                sourceState,
                                feedSources,
                                candidateList,
                                FeedSourceSelectionHandler(presenter),
                                onSearchCancel,
                                onQueryChange,
                                ResetFilterAction(presenter),
                                contentComposer,
                                134222336,
                            )
                            // Passes FeedRefreshCoroutine to e0_2.e keyed on Unit, a constant, so
                            // the key never changes while this step stays shown.
                            e0_2.e(Unit, FeedRefreshCoroutine(presenter, null), contentComposer, 70)
                            contentComposer.P()
                        }
                        CustomFeedStep.ReviewFilters -> {
                            contentComposer.z(-39786083)
                            // Reads the rankingOptions holder directly rather than collecting it,
                            // and unwraps it through readFilterList below.
                            val reviewState = CustomFeedPresenter.readViewModel(presenter).rankingOptions()
                            val filteredFeeds = CustomFeedPresenter.readReviewList(filtersState)
                            val remove = FilterSelectedReference(CustomFeedPresenter.readViewModel(presenter))
                            val defaultFilter = CustomFeedPresenter.readRankingState(rankingState)
                            val selectionHandler = readFilterList(reviewState)
                            val onSourceKeySelection = RankingSelectedReference(CustomFeedPresenter.readViewModel(presenter))
                            val openFilter = AddFilterTopicReference(CustomFeedPresenter.readViewModel(presenter))
                            val landingPageState = SetFilterCompleteReference(CustomFeedPresenter.readViewModel(presenter))
                            CustomFeedPresenter.callReviewFiltersScreen(
                                presenter,
                                filteredFeeds,
                                defaultFilter,
                                selectionHandler,
                                onSourceKeySelection,
                                remove,
                                openFilter,
                                landingPageState,
                                contentComposer,
                                16777736,
                            )
                            contentComposer.P()
                        }
                        CustomFeedStep.AddFilters -> {
                            contentComposer.z(-39785316)
                            val pager = b2_2.b(CustomFeedPresenter.readViewModel(presenter).filterLoadState(), null, contentComposer, 8, 1)
                            val sourcesFlow = b2_2.b(CustomFeedPresenter.readViewModel(presenter).filterResults(), null, contentComposer, 8, 1)
                            val sourceState = readFilterState(pager)
                            val feedCandidates = readCandidateList(sourcesFlow)
                            val candidateList = CustomFeedPresenter.readFiltersList(candidatesState)
                            val queryText = CustomFeedPresenter.readSearchBarText(searchState)
                            val onSearchCancel = ClearSearchTextReference(CustomFeedPresenter.readViewModel(presenter))
                            val onQueryChange = SearchTextChangedReference(CustomFeedPresenter.readViewModel(presenter))
                            // Unlike the other steps, this calls the presenter instance method. It
                            // takes the load state and both lists before the query text, which
                            // differs from the AddSources argument order.
                            presenter.showAddFiltersScreen(
                                sourceState,
                                feedCandidates,
                                candidateList,
                                queryText,
                                FilterUpdateHandler(presenter),
                                onSearchCancel,
                                onQueryChange,
                                ReviewFiltersAction(presenter),
                                contentComposer,
                                134218304,
                            )
                            contentComposer.P()
                        }
                        else -> {
                            contentComposer.z(-39783845)
                            contentComposer.P()
                        }
                    }
                    if (n_2.O()) {
                        n_2.Y()
                    }
                },
                composer,
                221184,
                0x0E,
            )
            if (n_2.O()) {
                n_2.Y()
            }
        } else {
            // Reached when the mask check sends control away from rendering.
            composer.J()
        }
    }
}
