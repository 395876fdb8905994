/*
 * Runs the multi-step editor for a custom feed as one Compose presenter. ContentView reads the
 * current step and shared selections from CustomFeedViewModel and draws one of five screens:
 * Landing, AddSources, ReviewSources, AddFilters or ReviewFilters. Each screen gets its data and
 * callbacks as parameters. Every callback forwards to the view model, which changes the step or
 * the selections, and the next recomposition draws the matching screen. The two pickers share one
 * search text and one result list. The companion builds a ComposeBridgeActivity intent and
 * rebuilds the presenter from its extras, loading a given section into the view model for editing.
 */
package com.flipboard.customFeed

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.LifecycleObserver
import avatar.Avatar
import ui.button.FLButtonDefaults
import ui.button.FLButtonWithLoading
import ui.button.FLIconButtonVector
import ui.button.FLTextButton
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposePresenter
import com.flipboard.composeBridge.ComposePresenterType
import com.flipboard.composeBridge.getNavFromExtra
import com.flipboard.composeBridge.getSectionExtra
import com.flipboard.composeBridge.putNavFromExtra
import com.flipboard.composeBridge.putSectionExtra
import com.flipboard.ui.core.R
import dialogs.ConfirmationDialog
import flipboard.service.Section
import filter.RankingKey
import ui.theme.FLTextFieldDefaults
import ui.theme.FLTextStyles
import ui.theme.FlipboardTheme

/**
 * ComposePresenter for the custom feed flow. The activity supplies the ViewModel store and is
 * finished when the user leaves or the feed is saved. The section, when given, is the feed to
 * edit.
 */
class CustomFeedPresenter(
    private val activity: ComponentActivity,
    navFrom: String,
    section: Section?
) : ComposePresenter {

    /**
     * Resolved from the activity's ViewModel store, so every presenter built on the same activity
     * uses one CustomFeedViewModel. The init block below touches it, so the view model is created
     * when the presenter is constructed, not on first composition.
     */
    private val viewModel: CustomFeedViewModel by activity.viewModels<CustomFeedViewModel>()

    /**
     * Only a non-null section is loaded; with null the view model keeps its starting state. This
     * runs on every construction, so each presenter built with a section calls
     * initializeFeedEditing on the shared view model again.
     */
    init {
        section?.let {
            viewModel.initializeFeedEditing(section)
        }
    }

    /**
     * Reads the values several screens share at the top, so a change to any of them recomposes
     * this function, then picks one screen by the current step. Values that only one screen uses,
     * such as the landing or add-filters state, are collected inside that screen's branch instead.
     */
    @Composable
    @SuppressLint("UnrememberedMutableState")
    override fun ContentView() {
        // currentScreen, searchBarText and selectedRanking are Compose State read by delegation.
        // The four below are StateFlows turned into State with collectAsState, each starting from
        // the flow's current value.
        val currentScreen by viewModel.currentScreen
        val searchBarText by viewModel.searchBarText
        val selectedRanking by viewModel.selectedRanking
        val feedTitle by viewModel.feedTitle.collectAsState()
        val selectedSources by viewModel.selectedSources.collectAsState()
        val searchResultSources by viewModel.searchResultSources.collectAsState()
        val selectedFilters by viewModel.selectedFilters.collectAsState()

        FlipboardTheme {
            // Each CustomFeedStep value needs its own branch. A value without one draws nothing
            // inside the theme.
            when (currentScreen) {
                CustomFeedStep.Landing -> {
                    // Remembered inside the Landing branch, so the flag is dropped when another
                    // step replaces this branch, and the dialog starts hidden each time the user
                    // returns to Landing.
                    var showExitDialog by remember { mutableStateOf(false) }
                    val landingState by viewModel.landingPageUiState.collectAsState()
                    val isSaving by viewModel.isSaving.collectAsState()
                    // Tapping a source here calls onSourceSelected with false, so on the landing
                    // page a tap deselects the source rather than opening it.
                    // Once the feed is saved, the screen closes.
                    if (landingState.feedFinished) {
                        // Keyed on Unit, so finish is requested once when feedFinished first
                        // becomes true, not again on each later recomposition while it stays true.
                        LaunchedEffect(Unit) { activity.finish() }
                    }
                    // Finish saves through the view model, and isSaving drives the loading state
                    // of the Finish button until the save ends.
                    LandingScreen(
                        state = landingState,
                        isSaving = isSaving,
                        title = feedTitle,
                        authorName = viewModel.authorName,
                        authorImageUrl = viewModel.authorImageUrl,
                        ranking = selectedRanking,
                        sources = selectedSources,
                        filters = selectedFilters,
                        onNavigate = { viewModel.navigateTo(it) },
                        onSourceClick = { viewModel.onSourceSelected(it, false) },
                        onTitleChanged = { viewModel.onTitleChanged(it) },
                        onTitleDone = { viewModel.onTitleDone() },
                        onSectionClick = { viewModel.onSectionClick(it) },
                        onClose = {
                            if (viewModel.hasChanges()) {
                                // With unsaved edits, the close icon and system back only open the
                                // confirmation dialog. The activity is then finished from the
                                // dialog's EXIT button.
                                showExitDialog = true
                            } else {
                                activity.finish()
                            }
                        },
                        onFinish = { viewModel.saveFeed() }
                    )
                    if (showExitDialog) {
                        // STAY and dismissing the dialog both just hide it, leaving every edit in
                        // the view model untouched.
                        ShowLoseChangesOnExitDialog(
                            isNewFeed = viewModel.isNewFeed,
                            onStay = { showExitDialog = false },
                            onExit = { activity.finish() }
                        )
                    }
                }

                CustomFeedStep.AddSources -> {
                    // Collected only while this step is shown, because no other screen needs the
                    // picker's load state or the suggestions.
                    val uiState by viewModel.selectSourcesUiState.collectAsState()
                    val suggestedSources by viewModel.suggestedSources.collectAsState()
                    // Picks are sent with selected=true, so on this screen a tap adds a source.
                    // Done returns to Landing, and the view model already holds the selection.
                    AddSourcesScreen(
                        searchText = searchBarText,
                        uiState = uiState,
                        suggestions = suggestedSources,
                        searchResults = searchResultSources,
                        onSourceSelected = { source, selected -> viewModel.onSourceSelected(source, selected) },
                        onSearchBarCleared = { viewModel.onSearchBarCleared() },
                        onSearchBarTextChanged = { viewModel.onSearchBarTextChanged(it) },
                        onDone = { viewModel.navigateTo(CustomFeedStep.Landing) }
                    )
                }

                CustomFeedStep.ReviewSources -> {
                    // A tap here sends false and removes the source. Add reopens the picker, and
                    // back returns to Landing.
                    ReviewSourcesScreen(
                        sources = selectedSources,
                        onSourceToggled = { source, selected -> viewModel.onSourceSelected(source, selected) },
                        onAddClick = { viewModel.navigateTo(CustomFeedStep.AddSources) },
                        onBack = { viewModel.navigateTo(CustomFeedStep.Landing) }
                    )
                }

                CustomFeedStep.AddFilters -> {
                    // Both pickers read the same searchBarText and searchResultSources from the
                    // view model, so whatever it holds for them shows in either picker.
                    val addFiltersState by viewModel.addFiltersUiState.collectAsState()
                    val filterSuggestions by viewModel.filterSuggestionSources.collectAsState()
                    // Each pick carries the filter type together with the source. Done goes to
                    // ReviewFilters rather than Landing, so the new filter can be seen in its
                    // group.
                    AddFiltersScreen(
                        addFiltersState = addFiltersState,
                        filterSuggestionSources = filterSuggestions,
                        filterSearchSources = searchResultSources,
                        searchBarText = searchBarText,
                        onSourceSelected = { filterType, source, selected ->
                            viewModel.onFilterSourceSelected(filterType, source, selected)
                        },
                        onSearchBarCleared = { viewModel.onSearchBarCleared() },
                        onSearchBarTextChanged = { viewModel.onSearchBarTextChanged(it) },
                        onDoneButtonClicked = { viewModel.navigateTo(CustomFeedStep.ReviewFilters) }
                    )
                }

                CustomFeedStep.ReviewFilters -> {
                    // Ranking and filter changes reach the view model as they happen, so Save only
                    // returns to Landing. The dropdown offers RankingKey.defaultValues.
                    ReviewFiltersScreen(
                        filters = selectedFilters,
                        ranking = selectedRanking,
                        rankings = RankingKey.defaultValues,
                        onRankingSelected = { viewModel.onRankingSelected(it) },
                        onFilterToggled = { filter, selected -> viewModel.onFilterToggled(filter, selected) },
                        onAddFilter = { viewModel.onAddFilter(it) },
                        onSave = { viewModel.navigateTo(CustomFeedStep.Landing) }
                    )
                }
            }
        }
    }

    /**
     * Loading view for the filter picker. It draws the same LoadingContent as the source picker's
     * loading view below.
     */
    @Composable
    private fun AddFiltersLoadingContent() {
        LoadingContent()
    }

    @Composable
    private fun SelectSourcesLoadingContent() {
        LoadingContent()
    }

    /**
     * Error line for both pickers: one centered row with a fixed 48dp height, so a long message
     * does not make the row grow.
     */
    @Composable
    private fun SelectSourcesErrorContent(message: String) {
        Text(
            text = message,
            modifier = Modifier
                .height(48.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = colorResource(R.color.text_primary),
            textAlign = TextAlign.Center,
            style = FLTextStyles.Title.large
        )
    }

    /**
     * Asks whether to drop unsaved edits, with a message that depends on isNewFeed. Dismissing the
     * dialog by tapping outside it or pressing back counts as STAY.
     */
    @Composable
    private fun ShowLoseChangesOnExitDialog(
        isNewFeed: Boolean,
        onStay: () -> Unit,
        onExit: () -> Unit
    ) {
        ConfirmationDialog(
            onDismissRequest = onStay,
            dismissText = "STAY",
            onDismissClick = onStay,
            confirmText = "EXIT",
            onConfirmClick = onExit,
            title = { Text(text = "Discard changes?") },
            text = {
                Text(
                    text = if (isNewFeed) "Your custom feed will not be created."
                    else "Your changes will not be saved."
                )
            }
        )
    }

    /**
     * Builds a one-paragraph description of the selected sources while the section is enabled, and
     * a prompt otherwise. Text is dimmed while the section is disabled.
     */
    @Composable
    private fun SourcesCollapsedSummary(
        modifier: Modifier,
        isEnabled: Boolean,
        sources: List<FeedSource>
    ) {
        // Only topics, magazines and profiles are described, and sources of other types add
        // nothing. A list that holds only RSS feeds therefore reads just "Click here for more
        // details."
        val summary = if (sources.isNotEmpty() && isEnabled) {
            val topics = sources.filter { it.sourceType == FeedSourceType.Topic }
            val magazines = sources.filter { it.sourceType == FeedSourceType.Magazine }
            val profiles = sources.filter { it.sourceType == FeedSourceType.Profile }
            val sentenceEnd = ". "
            var text = ""
            if (topics.isNotEmpty()) {
                val topicCount = topics.size
                // Names at most three topics. With exactly three, "and " goes before the third:
                // #A, #B, and #C. With five, the third gets no "and " and the rest are counted:
                // #A, #B, #C, and 2 other topics.
                topics.take(3).forEachIndexed { index, topic ->
                    if (index == 2 && 3 == topicCount) {
                        text += "and "
                    }
                    text += "#" + topic.title
                    // A comma follows every named topic except the last one overall. That is why a
                    // list cut at three still ends with ", " before the count of the other topics.
                    if (index < topicCount - 1) {
                        text += ", "
                    }
                }
                if (topics.size > 3) {
                    text += "and " + (topicCount - 3) + " other topics"
                }
                // The topics close the sentence only when no magazines or profiles follow;
                // otherwise a comma leads into the next count.
                text += if (profiles.isEmpty() && magazines.isEmpty()) ". " else ", "
            }
            if (magazines.isNotEmpty()) {
                text += if (magazines.size == 1) "1 magazine" else "${magazines.size} magazines"
                text += if (profiles.isNotEmpty()) ", " else sentenceEnd
            }
            if (profiles.isNotEmpty()) {
                // "as well as " is added only when something was listed before the profiles.
                // Example: two topics, one magazine and two profiles give "#A, #B, 1 magazine, as
                // well as 2 user profiles. Click here for more details."
                if (magazines.isNotEmpty() || topics.isNotEmpty()) {
                    text += "as well as "
                }
                text += if (profiles.size == 1) "1 user profile. " else "${profiles.size} user profiles. "
            }
            // Every non-empty summary ends with the same invitation to tap for details.
            text + "Click here for more details."
        } else {
            "Select topics, profiles, or other sources that will provide content for your custom feed"
        }
        val textColor = if (isEnabled) {
            R.color.text_primary
        } else {
            R.color.text_dim
        }
        Text(
            text = summary,
            modifier = modifier,
            color = colorResource(textColor),
            style = FLTextStyles.Body.small
        )
    }

    /**
     * Once filters exist and the section is enabled, shows a count line; three filters, for
     * example, read "3 filters set on your custom feed." Otherwise it explains what filters do,
     * dimmed while filters are disabled.
     */
    @Composable
    private fun FiltersCollapsedSummary(
        modifier: Modifier,
        isEnabled: Boolean,
        filters: List<FilteredFeedSource>
    ) {
        val summary = if (filters.isNotEmpty() && isEnabled) {
            "${filters.size} filters set on your custom feed. Click here for more details."
        } else {
            "Your custom feed will consist of all the content from the sources you\u2019ve selected.\n\nBy adding filters, you can refine and tailor the content to exactly what you want to see."
        }
        val textColor = if (isEnabled) {
            R.color.text_primary
        } else {
            R.color.text_dim
        }
        Text(
            text = summary,
            modifier = modifier,
            color = colorResource(textColor),
            style = FLTextStyles.Body.small
        )
    }

    /**
     * Top bar shared by all screens: an optional navigation icon, a centered title and a text
     * action button with a loading state.
     */
    @Composable
    private fun TitleBar(
        title: String,
        isLoading: Boolean = false,
        actionText: String,
        actionEnabled: Boolean,
        showCloseIcon: Boolean,
        onNavigationClick: (() -> Unit)?,
        onActionClick: () -> Unit
    ) {
        Row(
            modifier = Modifier
                .height(64.dp)
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Passing null for onNavigationClick drops the icon entirely. showCloseIcon only
            // chooses between the close image and the back arrow.
            if (onNavigationClick != null) {
                FLIconButtonVector(
                    imageVector = if (showCloseIcon) Icons.Filled.Close else Icons.Filled.ArrowBack,
                    onClick = onNavigationClick,
                    tintColor = colorResource(R.color.text_primary)
                )
            }
            // weight(1f, true) makes the title fill the space between the icon and the button, so
            // it is centered within that span rather than across the whole bar.
            Text(
                text = title,
                modifier = Modifier.weight(1f, true),
                color = colorResource(R.color.text_primary),
                textAlign = TextAlign.Center,
                style = FLTextStyles.Title.large
            )
            FLButtonWithLoading(
                text = actionText,
                onClick = onActionClick,
                modifier = Modifier.padding(end = 16.dp),
                isLoading = isLoading,
                enabled = actionEnabled,
                colors = FLButtonDefaults.textColors()
            )
        }
    }

    /**
     * Shows the chosen ranking's title and description as the anchor of a Material exposed
     * dropdown. Expansion is local to this composable, and a tap on the anchor toggles it through
     * onExpandedChange.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    private fun LandingPageRankingOption(
        ranking: RankingKey,
        rankings: List<RankingKey>,
        onRankingSelected: (RankingKey) -> Unit
    ) {
        val isExpanded = remember { mutableStateOf(false) }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp)
        ) {
            ExposedDropdownMenuBox(
                expanded = isExpanded.value,
                onExpandedChange = { isExpanded.value = it },
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = getRankingTitle(ranking),
                        color = colorResource(R.color.text_primary),
                        style = FLTextStyles.Title.small
                    )
                    Text(
                        text = getRankingDescription(ranking),
                        color = colorResource(R.color.text_dim),
                        style = FLTextStyles.Body.small
                    )
                }
                ExposedDropdownMenu(
                    expanded = isExpanded.value,
                    onDismissRequest = { isExpanded.value = false }
                ) {
                    // Choosing an option reports it and closes the menu. The shown ranking changes
                    // only when the caller passes the new ranking back in.
                    rankings.forEach { option ->
                        DropdownMenuItem(onClick = {
                            onRankingSelected(option)
                            isExpanded.value = false
                        }) {
                            Text(text = getRankingTitle(option))
                        }
                    }
                }
            }
        }
    }

    /**
     * Main editing page with three stacked parts: title, sources and filters. Sources need a
     * completed title, and filters need at least one source. The open part comes from
     * state.expandableSectionState, and each header tap reports its section through
     * onSectionClick.
     */
    @Composable
    private fun LandingScreen(
        state: LandingPageUiState,
        isSaving: Boolean,
        title: String,
        authorName: String,
        authorImageUrl: String,
        ranking: RankingKey,
        sources: List<FeedSource>,
        filters: List<FilteredFeedSource>,
        onNavigate: (CustomFeedStep) -> Unit,
        onSourceClick: (FeedSource) -> Unit,
        onTitleChanged: (String) -> Unit,
        onTitleDone: () -> Unit,
        onSectionClick: (ExpandableSectionState) -> Unit,
        onClose: () -> Unit,
        onFinish: () -> Unit
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Finish stays disabled until the state reports both a title and sources.
            TitleBar(
                title = "",
                isLoading = isSaving,
                actionText = "Finish",
                actionEnabled = state.hasTitleAndSources(),
                showCloseIcon = true,
                onNavigationClick = onClose,
                onActionClick = onFinish
            )
            // Used to drop keyboard focus whenever a title action or a section header is tapped.
            val focusManager = LocalFocusManager.current
            // Remembered so the same requester stays attached to the title field across
            // recompositions. EDIT and the "Name your custom feed" prompt both use it to move
            // focus to the field.
            val focusRequester = remember { FocusRequester() }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Done and Next on the keyboard both commit the title, drop focus and open the
                // Sources part, so finishing the title moves the user straight on.
                FeedFieldEntry(
                    modifier = Modifier
                        .weight(1f, true)
                        .height(60.dp),
                    value = title.uppercase(),
                    onValueChange = onTitleChanged,
                    textStyle = FLTextStyles.Headline.large,
                    colors = FLTextFieldDefaults.colors(),
                    subLabel = "Title",
                    focusRequester = focusRequester,
                    keyboardActions = KeyboardActions(
                        onDone = {
                            onTitleDone()
                            focusManager.clearFocus()
                            onSectionClick(ExpandableSectionState.Sources)
                        },
                        onNext = {
                            onTitleDone()
                            focusManager.clearFocus()
                            onSectionClick(ExpandableSectionState.Sources)
                        }
                    )
                )
                // The title is being edited while its section is open or no title has been set yet
                val isEditingTitle = state.expandableSectionState == ExpandableSectionState.EditTitle || !state.titleComplete
                // SET commits the title and drops focus. EDIT opens the EditTitle section and
                // focuses the field. The button is disabled while the title is blank, so a blank
                // title can't be committed from here.
                FLTextButton(
                    text = if (isEditingTitle) "SET" else "EDIT",
                    onClick = {
                        if (isEditingTitle) {
                            onTitleDone()
                            focusManager.clearFocus()
                        } else {
                            onSectionClick(ExpandableSectionState.EditTitle)
                            focusRequester.requestFocus()
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(horizontal = 4.dp),
                    enabled = title.isNotBlank(),
                    colors = FLButtonDefaults.textColors()
                )
            }
            // Once the title is complete, the author's avatar and name replace the naming prompt.
            if (state.titleComplete) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(modifier = Modifier.width(16.dp))
                    // ifEmpty turns an empty image URL into null before it is passed to Avatar.
                    Avatar(
                        size = 22.dp,
                        name = authorName,
                        imageUrl = authorImageUrl.ifEmpty { null },
                        borderColor = colorResource(R.color.border_stroke)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = authorName,
                            color = colorResource(R.color.text_primary),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = FLTextStyles.Title.small
                        )
                    }
                }
            } else {
                // Shown until a title is complete. Tapping it puts focus in the title field.
                Text(
                    text = "Name your custom feed",
                    modifier = Modifier
                        .padding(start = 24.dp, end = 8.dp)
                        .clickable { focusRequester.requestFocus() },
                    color = colorResource(R.color.text_primary),
                    style = FLTextStyles.Body.large
                )
            }
            Spacer(modifier = Modifier.height(16.dp))

            // Sources are usable only after the title is complete. Until then the header, button
            // and summary are dimmed or disabled.
            val sourcesEnabled = state.titleComplete
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "Sources",
                    modifier = Modifier
                        .weight(1f, true)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clickable(enabled = sourcesEnabled) {
                            focusManager.clearFocus()
                            onSectionClick(ExpandableSectionState.Sources)
                        },
                    color = colorResource(if (sourcesEnabled) R.color.text_primary else R.color.text_dim),
                    style = FLTextStyles.Headline.large
                )
                // With sources already chosen, the button opens the review list; otherwise it
                // opens the picker.
                FLTextButton(
                    text = if (state.hasSources) "EDIT" else "SELECT",
                    onClick = {
                        onNavigate(
                            if (state.hasSources) CustomFeedStep.ReviewSources else CustomFeedStep.AddSources
                        )
                    },
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(horizontal = 4.dp),
                    enabled = sourcesEnabled,
                    colors = FLButtonDefaults.textColors()
                )
            }
            // The expanded list needs all three conditions: Sources is the open section, at least
            // one source exists, and the part is enabled. If any one fails, the summary is shown
            // instead.
            if (state.expandableSectionState == ExpandableSectionState.Sources && sources.isNotEmpty() && sourcesEnabled) {
                // weight(1f, false) lets the list shrink to its content but never take more than
                // the space left in the column, so the filters part below stays on screen.
                LazyColumn(
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .weight(1f, false)
                        .background(colorResource(R.color.surface_primary)),
                    state = rememberLazyListState()
                ) {
                    // Four groups in the order topics, RSS feeds, magazines, profiles, all always
                    // expanded. onItemSelected is empty because taps go through each row's own
                    // clickable, which calls onSourceClick.
                    sourcesSection(
                        sources = sources,
                        type = FeedSourceType.Topic,
                        isExpanded = true,
                        onItemSelected = {},
                        itemContent = { modifier, source, _ ->
                            Text(text = source.title, modifier = modifier.clickable { onSourceClick(source) })
                        }
                    )
                    sourcesSection(
                        sources = sources,
                        type = FeedSourceType.RssFeed,
                        isExpanded = true,
                        onItemSelected = {},
                        itemContent = { modifier, source, _ ->
                            Text(text = source.title, modifier = modifier.clickable { onSourceClick(source) })
                        }
                    )
                    sourcesSection(
                        sources = sources,
                        type = FeedSourceType.Magazine,
                        isExpanded = true,
                        onItemSelected = {},
                        itemContent = { modifier, source, _ ->
                            Text(text = source.title, modifier = modifier.clickable { onSourceClick(source) })
                        }
                    )
                    sourcesSection(
                        sources = sources,
                        type = FeedSourceType.Profile,
                        isExpanded = true,
                        onItemSelected = {},
                        itemContent = { modifier, source, _ ->
                            Text(text = source.title, modifier = modifier.clickable { onSourceClick(source) })
                        }
                    )
                }
            } else {
                // Tapping the summary opens the Sources part, but only while it is enabled. Focus
                // is cleared first so the keyboard closes.
                SourcesCollapsedSummary(
                    modifier = Modifier
                        .padding(start = 24.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                        .clickable(enabled = sourcesEnabled) {
                            focusManager.clearFocus()
                            onSectionClick(ExpandableSectionState.Sources)
                        },
                    isEnabled = sourcesEnabled,
                    sources = sources
                )
            }
            Spacer(modifier = Modifier.height(16.dp))

            // Filters unlock as soon as at least one source exists; unlike sources, they don't
            // check the title.
            val filtersEnabled = state.hasSources
            Row(modifier = Modifier) {
                Text(
                    text = "Filters (optional)",
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .weight(1f, true)
                        .clickable(enabled = filtersEnabled) {
                            focusManager.clearFocus()
                            onSectionClick(ExpandableSectionState.Filters)
                        },
                    color = colorResource(if (filtersEnabled) R.color.text_primary else R.color.text_dim),
                    style = FLTextStyles.Headline.large
                )
                // APPLY appears only while filters are enabled and goes straight to the screen for
                // filters and ranking.
                if (filtersEnabled) {
                    FLTextButton(
                        text = "APPLY",
                        onClick = { onNavigate(CustomFeedStep.ReviewFilters) },
                        modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .padding(horizontal = 4.dp),
                        colors = FLButtonDefaults.textColors()
                    )
                }
            }
            if (state.expandableSectionState == ExpandableSectionState.Filters && filtersEnabled) {
                LazyColumn(
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .weight(1f, false)
                        .fillMaxWidth()
                        .background(colorResource(R.color.surface_primary)),
                    state = rememberLazyListState()
                ) {
                    // The expanded filters list starts with the current ranking's title, then one
                    // row per filter. A tapped filter is passed to onSourceClick as a FeedSource.
                    item {
                        Text(
                            text = getRankingTitle(ranking),
                            color = colorResource(R.color.text_primary),
                            style = FLTextStyles.Body.small
                        )
                    }
                    items(filters) { filter ->
                        Text(
                            text = filter.title,
                            modifier = Modifier.clickable { onSourceClick(filter) }
                        )
                    }
                }
            } else {
                FiltersCollapsedSummary(
                    modifier = Modifier
                        .padding(start = 24.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                        .clickable(enabled = filtersEnabled) {
                            focusManager.clearFocus()
                            onSectionClick(ExpandableSectionState.Filters)
                        },
                    isEnabled = filtersEnabled,
                    filters = filters
                )
            }
        }
        // System back takes the same path as the close icon, so unsaved edits raise the dialog
        // instead of leaving.
        BackHandler { onClose() }
    }

    /**
     * Lets the user pick a ranking and review filters in two collapsible groups, Inclusive and
     * Exclusive. Each group starts collapsed and has its own ADD button.
     */
    @Composable
    private fun ReviewFiltersScreen(
        filters: List<FilteredFeedSource>,
        ranking: RankingKey,
        rankings: List<RankingKey>,
        onRankingSelected: (RankingKey) -> Unit,
        onFilterToggled: (FilteredFeedSource, Boolean) -> Unit,
        onAddFilter: (FilterType) -> Unit,
        onSave: () -> Unit
    ) {
        // This list is copied from filters whenever the caller passes a new list, so a filter
        // tapped away leaves it.
        val reviewedFilters = remember(filters) { mutableListOf<FilteredFeedSource>().apply { addAll(filters) } }
        // Expansion of the two groups is local UI state and resets when this screen leaves
        // composition.
        var isInclusiveExpanded by remember { mutableStateOf(false) }
        var isExclusiveExpanded by remember { mutableStateOf(false) }
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The back icon and Save both call onSave, so every way out of this screen keeps
                // the changes already sent to the view model.
                TitleBar(
                    title = "Edit Filters and Sorting",
                    actionText = "Save",
                    actionEnabled = true,
                    showCloseIcon = false,
                    onNavigationClick = onSave,
                    onActionClick = onSave
                )
                // The ranking dropdown is the first item of the list, so it scrolls together with
                // the groups.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    state = rememberLazyListState()
                ) {
                    item {
                        LandingPageRankingOption(
                            ranking = ranking,
                            rankings = rankings,
                            onRankingSelected = onRankingSelected
                        )
                    }
                    item {
                        Text(
                            text = "Show me content with:",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { isInclusiveExpanded = !isInclusiveExpanded },
                            style = FLTextStyles.Headline.large
                        )
                    }
                    if (isInclusiveExpanded) {
                        // Each group lists only filters of its own type. Tapping one reports it
                        // with selected=false.
                        items(reviewedFilters.filter { it.filterType == FilterType.Inclusive }) { filter ->
                            Text(
                                text = filter.title,
                                modifier = Modifier.clickable { onFilterToggled(filter, false) }
                            )
                        }
                        // ADD opens the picker for this group's FilterType.
                        item {
                            FLTextButton(
                                text = "ADD",
                                onClick = { onAddFilter(FilterType.Inclusive) },
                                modifier = Modifier,
                                colors = FLButtonDefaults.textColors()
                            )
                        }
                    }
                    item {
                        Text(
                            text = "Don't show me content with:",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { isExclusiveExpanded = !isExclusiveExpanded },
                            style = FLTextStyles.Headline.large
                        )
                    }
                    if (isExclusiveExpanded) {
                        items(reviewedFilters.filter { it.filterType == FilterType.Exclusive }) { filter ->
                            Text(
                                text = filter.title,
                                modifier = Modifier.clickable { onFilterToggled(filter, false) }
                            )
                        }
                        item {
                            FLTextButton(
                                text = "ADD",
                                onClick = { onAddFilter(FilterType.Exclusive) },
                                modifier = Modifier,
                                colors = FLButtonDefaults.textColors()
                            )
                        }
                    }
                }
            }
        }
        // System back behaves like Save.
        BackHandler { onSave() }
    }

    /**
     * Flat list of the chosen sources. Tapping a row reports that source with selected=false.
     */
    @Composable
    private fun ReviewSourcesScreen(
        sources: List<FeedSource>,
        onSourceToggled: (FeedSource, Boolean) -> Unit,
        onAddClick: () -> Unit,
        onBack: () -> Unit
    ) {
        // This list is copied from sources whenever the caller passes a new list, so a source
        // tapped away leaves it.
        val reviewedSources = remember(sources) { mutableListOf<FeedSource>().apply { addAll(sources) } }
        Column(modifier = Modifier.fillMaxSize()) {
            // The Add action opens the source picker, and the back arrow returns through onBack.
            TitleBar(
                title = "Review Sources",
                isLoading = false,
                actionText = "Add",
                actionEnabled = true,
                showCloseIcon = false,
                onNavigationClick = onBack,
                onActionClick = onAddClick
            )
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.surface_primary)),
                state = rememberLazyListState()
            ) {
                // Rows come from the remembered copy, not directly from sources.
                items(reviewedSources) { source ->
                    Text(
                        text = source.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSourceToggled(source, false) }
                    )
                }
            }
        }
        // System back does the same as the back arrow.
        BackHandler { onBack() }
    }

    /**
     * Source picker: a search bar above a body that crossfades with uiState and shows suggestions
     * or search results grouped by type.
     */
    @Composable
    private fun AddSourcesScreen(
        searchText: String,
        uiState: SelectSourcesUiState,
        suggestions: List<FeedSource>,
        searchResults: List<FeedSource>,
        onSourceSelected: (FeedSource, Boolean) -> Unit,
        onSearchBarCleared: () -> Unit,
        onSearchBarTextChanged: (String) -> Unit,
        onDone: () -> Unit
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Close and Done both call onDone, so leaving the picker never drops picks already
            // sent to the view model.
            TitleBar(
                title = "Customize your Feed",
                actionText = "Done",
                actionEnabled = true,
                showCloseIcon = true,
                onNavigationClick = onDone,
                onActionClick = onDone
            )
            SearchBar(
                searchBarText = searchText,
                onValueChanged = onSearchBarTextChanged,
                onClearClicked = onSearchBarCleared
            )
            // Crossfade keeps the outgoing body on screen during the fade. The branch uses the
            // state passed into the lambda, not uiState, so each body renders the state it belongs
            // to.
            Crossfade(targetState = uiState, label = "customfeedCrossFadeAnimation") { state ->
                when {
                    // Loading is matched by equality, and Error and Loaded by type. Any other
                    // state draws nothing.
                    state == SelectSourcesUiState.Loading -> {
                        SelectSourcesLoadingContent()
                    }

                    state is SelectSourcesUiState.Error -> {
                        SelectSourcesErrorContent("ERROR: " + state.message)
                    }

                    state is SelectSourcesUiState.Loaded -> {
                        // Suggestions and SearchResults choose which list to show. A Loaded state
                        // that is neither gets an empty list, so no groups appear.
                        val sources = if (state is SelectSourcesUiState.Suggestions) {
                            suggestions
                        } else if (state is SelectSourcesUiState.SearchResults) {
                            searchResults
                        } else {
                            emptyList()
                        }
                        val isTopicsExpanded by remember { mutableStateOf(false) }
                        val isRssFeedsExpanded by remember { mutableStateOf(false) }
                        val isMagazinesExpanded by remember { mutableStateOf(false) }
                        val isProfilesExpanded by remember { mutableStateOf(false) }
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            state = rememberLazyListState()
                        ) {
                            // Four groups: topics, RSS feeds, magazines and profiles. Every pick
                            // that reaches onItemSelected is sent with selected=true, so this
                            // screen only adds sources.
                            sourcesSection(
                                sources = sources,
                                type = FeedSourceType.Topic,
                                isExpanded = isTopicsExpanded,
                                onItemSelected = { onSourceSelected(it, true) },
                                itemContent = { modifier, source, onSelectedChange ->
                                    Text(text = source.title, modifier = modifier.clickable { onSelectedChange(true) })
                                }
                            )
                            sourcesSection(
                                sources = sources,
                                type = FeedSourceType.RssFeed,
                                isExpanded = isRssFeedsExpanded,
                                onItemSelected = { onSourceSelected(it, true) },
                                itemContent = { modifier, source, onSelectedChange ->
                                    Text(text = source.title, modifier = modifier.clickable { onSelectedChange(true) })
                                }
                            )
                            sourcesSection(
                                sources = sources,
                                type = FeedSourceType.Magazine,
                                isExpanded = isMagazinesExpanded,
                                onItemSelected = { onSourceSelected(it, true) },
                                itemContent = { modifier, source, onSelectedChange ->
                                    Text(text = source.title, modifier = modifier.clickable { onSelectedChange(true) })
                                }
                            )
                            sourcesSection(
                                sources = sources,
                                type = FeedSourceType.Profile,
                                isExpanded = isProfilesExpanded,
                                onItemSelected = { onSourceSelected(it, true) },
                                itemContent = { modifier, source, onSelectedChange ->
                                    Text(text = source.title, modifier = modifier.clickable { onSelectedChange(true) })
                                }
                            )
                        }
                    }

                    else -> Unit
                }
            }
        }
        // System back acts like Done.
        BackHandler { onDone() }
    }

    /**
     * Filter picker for the one FilterType held in addFiltersState. The title names the group
     * being filled, and each pick is reported with that type and selected=true.
     */
    @Composable
    fun AddFiltersScreen(
        addFiltersState: AddFiltersUiState,
        filterSuggestionSources: List<FeedSource>,
        filterSearchSources: List<FeedSource>,
        searchBarText: String,
        onSourceSelected: (FilterType, FeedSource, Boolean) -> Unit,
        onSearchBarCleared: () -> Unit,
        onSearchBarTextChanged: (String) -> Unit,
        onDoneButtonClicked: () -> Unit
    ) {
        // The when has no else branch, so a new FilterType value needs a title here before this
        // compiles.
        val title = when (addFiltersState.filterType) {
            FilterType.Inclusive -> "Show me content with:"
            FilterType.Exclusive -> "Don't show me content with:"
        }
        Column(modifier = Modifier.fillMaxSize()) {
            TitleBar(
                title = title,
                actionText = "Done",
                actionEnabled = true,
                showCloseIcon = false,
                onNavigationClick = onDoneButtonClicked,
                onActionClick = onDoneButtonClicked
            )
            SearchBar(
                searchBarText = searchBarText,
                onValueChanged = onSearchBarTextChanged,
                onClearClicked = onSearchBarCleared
            )
            // Matched by type, and any other state draws nothing. A Loaded state shows the
            // suggestions when it is a Suggestions state and the search results in every other
            // case.
            Crossfade(targetState = addFiltersState, label = "selectFilterTopicScreenAnimation") { uiState ->
                when (uiState) {
                    is AddFiltersUiState.Loading -> {
                        AddFiltersLoadingContent()
                    }

                    is AddFiltersUiState.Error -> {
                        SelectSourcesErrorContent("ERROR: " + uiState.message)
                    }

                    is AddFiltersUiState.Loaded -> {
                        val sources = if (uiState is AddFiltersUiState.Suggestions) {
                            filterSuggestionSources
                        } else {
                            filterSearchSources
                        }
                        val isTopicsExpanded by remember { mutableStateOf(false) }
                        val isDomainsExpanded by remember { mutableStateOf(false) }
                        val isProfilesExpanded by remember { mutableStateOf(false) }
                        // Only topics, domains and profiles are offered as filters. Magazines and
                        // RSS feeds in these lists are not shown.
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            state = rememberLazyListState()
                        ) {
                            // The filter type comes from the state the Crossfade is drawing, so a
                            // pick is tagged with that state's type.
                            sourcesSection(
                                sources = sources,
                                type = FeedSourceType.Topic,
                                isExpanded = isTopicsExpanded,
                                onItemSelected = { onSourceSelected(uiState.filterType, it, true) },
                                itemContent = { modifier, source, onSelectedChange ->
                                    Text(text = source.title, modifier = modifier.clickable { onSelectedChange(true) })
                                }
                            )
                            sourcesSection(
                                sources = sources,
                                type = FeedSourceType.Domain,
                                isExpanded = isDomainsExpanded,
                                onItemSelected = { onSourceSelected(uiState.filterType, it, true) },
                                itemContent = { modifier, source, onSelectedChange ->
                                    Text(text = source.title, modifier = modifier.clickable { onSelectedChange(true) })
                                }
                            )
                            sourcesSection(
                                sources = sources,
                                type = FeedSourceType.Profile,
                                isExpanded = isProfilesExpanded,
                                onItemSelected = { onSourceSelected(uiState.filterType, it, true) },
                                itemContent = { modifier, source, onSelectedChange ->
                                    Text(text = source.title, modifier = modifier.clickable { onSelectedChange(true) })
                                }
                            )
                        }
                    }

                    else -> Unit
                }
            }
        }
        // System back acts like Done and goes to the review screen.
        BackHandler { onDoneButtonClicked() }
    }

    /**
     * Adds one titled group to a lazy list for the sources of a single type, or nothing when none
     * match. The header carries the match count; two topics, for example, give "Topics (2)".
     */
    @OptIn(ExperimentalFoundationApi::class)
    private fun LazyListScope.sourcesSection(
        sources: List<FeedSource>,
        type: FeedSourceType,
        isExpanded: Boolean,
        onItemSelected: (FeedSource) -> Unit,
        itemContent: @Composable (Modifier, FeedSource, (Boolean) -> Unit) -> Unit
    ) {
        val sourcesOfType = sources.filter { it.sourceType == type }
        // The when lists every FeedSourceType and has no else, so a new type must be placed here.
        // Domain, Source and Unknown get an empty header.
        val title = when (type) {
            FeedSourceType.Topic -> "Topics (" + sourcesOfType.size + ")"
            FeedSourceType.Magazine -> "Magazines (" + sourcesOfType.size + ")"
            FeedSourceType.Profile -> "Profiles (" + sourcesOfType.size + ")"
            FeedSourceType.Domain,
            FeedSourceType.Source,
            FeedSourceType.Unknown -> ""
            FeedSourceType.RssFeed -> "Rss Feeds (" + sourcesOfType.size + ")"
        }
        if (sourcesOfType.isNotEmpty()) {
            // Magazines use the two-column grid, and every other type uses the flowing grid.
            // onShowMore is null in both, and the click's second argument is ignored, so only the
            // source reaches onItemSelected.
            if (type == FeedSourceType.Magazine) {
                sourceFlowTwoColumnGrid(
                    headerText = title,
                    feedSources = sourcesOfType,
                    expanded = isExpanded,
                    onShowMore = null,
                    itemContent = itemContent,
                    onClicked = { source, _ -> onItemSelected(source) }
                )
            } else {
                sourceFlowGrid(
                    headerText = title,
                    feedSources = sourcesOfType,
                    expanded = isExpanded,
                    onShowMore = null,
                    itemContent = itemContent,
                    onClicked = { source, _ -> onItemSelected(source) }
                )
            }
        }
    }

    /**
     * Rankings other than PERSONALIZED and AGE get an empty description. getRankingTitle below
     * does the same for titles.
     */
    fun getRankingDescription(ranking: RankingKey): String = when (ranking) {
        RankingKey.PERSONALIZED -> "Ordered to show the items from your sources most like other articles you have like and flipped."
        RankingKey.AGE -> "Prioritizes the newest articles in your feed to stay the most up-to-date."
        else -> ""
    }

    fun getRankingTitle(ranking: RankingKey): String = when (ranking) {
        RankingKey.PERSONALIZED -> "Personalized"
        RankingKey.AGE -> "Most Recent"
        else -> ""
    }

    /** The screen reacts to no lifecycle event. */
    override val lifecycleObserver: LifecycleObserver? = null

    /**
     * buildIntent writes the section and navFrom extras that fromIntent reads back.
     */
    companion object {
        /**
         * A missing navFrom extra falls back to "unknown". A missing section yields null, so init
         * loads nothing into the view model.
         */
        fun fromIntent(activity: ComponentActivity, intent: Intent) = CustomFeedPresenter(
            activity = activity,
            navFrom = intent.getNavFromExtra() ?: "unknown",
            section = intent.getSectionExtra()
        )

        /**
         * Targets ComposeBridgeActivity with the CustomFeeds presenter type. section may be null
         * for a feed that doesn't exist yet.
         */
        fun buildIntent(context: Context, section: Section?, navFrom: String) =
            ComposeBridgeActivity.createIntent(
                context,
                ComposePresenterType.CustomFeeds
            ).apply {
                putSectionExtra(section)
                putNavFromExtra(navFrom)
            }
    }
}
