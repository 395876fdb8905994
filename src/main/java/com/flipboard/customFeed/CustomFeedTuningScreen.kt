/*
 * Compose screen for tuning a custom feed: a title row with a back button, an instruction line, a
 * content area and a bottom update button. The caller owns all state. It passes a
 * CustomFeedTuningUiState and the filter list, and gets every tap back through callbacks; nothing
 * here changes either value. The content area animates between loading placeholders, the filter
 * list and an error with retry. The filter list stays visible through every update phase.
 */
package com.flipboard.customFeed

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import com.flipboard.ui.core.R
import androidx.compose.foundation.lazy.LazyListScope
import ui.button.FLButtonWithLoading
import ui.button.FLIconButtonVector
import ui.button.FLOutlineButton
import ui.theme.FLTextStyles

/**
 * onFilterClicked gets the tapped source and the state it asks for. Whether that shows up depends
 * on the filters list the caller passes back.
 */
@Composable
fun TuneCustomFeedScreen(
    customFeedTuningUiState: CustomFeedTuningUiState,
    filters: List<FilteredFeedSource>,
    onFilterClicked: (filteredFeedSource: FilteredFeedSource, newState: Boolean) -> Unit,
    onReloadContentClicked: () -> Unit,
    onBackButtonClicked: () -> Unit,
    onDoneClicked: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "Tune your custom feed",
                modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(id = R.color.text_primary),
                style = FLTextStyles.Title.large
            )

            // The weighted spacer takes the leftover width, pushing the back button to the far end
            // of the row.
            Spacer(modifier = Modifier.weight(1f))
            FLIconButtonVector( // Back Button
                Icons.Filled.ArrowBack,
                onBackButtonClicked,
                tintColor = colorResource(id = R.color.text_primary)
            )
        }
        Text(
            text = "Select topics, profiles, and websites you don't want to see",
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
            color = colorResource(id = R.color.text_primary),
            style = FLTextStyles.Body.medium
        )

        // The state objects are the animation targets. Moving between two states that both show
        // FilterContent still counts as a new target, so it runs the transition.
        AnimatedContent( // FeedTuner Content
            customFeedTuningUiState,
            label = "feed tuning content",
        ) { state ->
            when (state) {
                CustomFeedTuningUiState.DataLoading -> LoadingContent()
                // These four states share the filter list, so the choices stay on screen while an
                // update loads, fails or completes.
                CustomFeedTuningUiState.UpdateFeedError,
                CustomFeedTuningUiState.UpdateFeedLoading,
                CustomFeedTuningUiState.UpdateFeedComplete,
                CustomFeedTuningUiState.DataResults -> FilterContent(filters, onFilterClicked)
                // Reloading goes through onReloadContentClicked, separate from onDoneClicked,
                // which the bottom button uses.
                CustomFeedTuningUiState.DataError -> ErrorContent(onReloadContentClicked)
            }
        }

        // Because the Column fills the screen, this weighted spacer pins the update button to the
        // bottom edge.
        Spacer(modifier = Modifier.weight(1f))
        // The label follows the update outcome. Taps are accepted with the results and after a failed
        // update (to try again), so a second update cannot start while one is loading.
        FLButtonWithLoading(
            when (customFeedTuningUiState) {
                CustomFeedTuningUiState.UpdateFeedComplete -> "Done!"
                CustomFeedTuningUiState.UpdateFeedError -> "Try again"
                else -> "Update"
            },
            onClick = onDoneClicked,
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp),
            isLoading = customFeedTuningUiState == CustomFeedTuningUiState.UpdateFeedLoading,
            enabled = customFeedTuningUiState == CustomFeedTuningUiState.DataResults || customFeedTuningUiState == CustomFeedTuningUiState.UpdateFeedError
        )
    }
}

/**
 * Shown only for DataError. The retry button just calls onTryAgainClick, and the caller must move
 * the state back to DataLoading or DataResults.
 */
@Composable
fun ErrorContent(onTryAgainClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Something went wrong...",
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
            color = colorResource(id = R.color.text_primary),
            style = FLTextStyles.Body.small
        )
        FLOutlineButton(
            text = "Try again",
            onClick = onTryAgainClick
        )
    }
}

/**
 * Each source is drawn by the item lambda held in TuningPresenterSingletons, so the chip's look
 * and toggle logic are set there.
 */
@Composable
fun FilterContent(
    filters: List<FilteredFeedSource>,
    onFilterClicked: (filteredFeedSource: FilteredFeedSource, newState: Boolean) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Shows the sources, each in its row for its type, and forwards each click with its new
        // state.
        filteredFeedSourceItems(
            filteredFeedSources = filters,
            filterContent = TuningPresenterSingletons.itemLambda,
            onClick = onFilterClicked
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LoadingContent(itemCount: Int = 10, widthRange: IntRange = 50..100) {
    // Random placeholder widths, picked once per composition
    var widths by remember {
        mutableStateOf(List(itemCount) { widthRange.random() })
    }

    FlowRow(
        modifier = Modifier.padding(all = 16.dp),
    ) {
        // widths holds exactly itemCount entries, so indices 0 until itemCount stay in range. The
        // remembered list keeps the same widths on recomposition.
        for (loadingViewIndex in 0 until itemCount) {
            DomainLoadingItem(widths[loadingViewIndex].dp)
        }
        // An extra fixed 75 dp placeholder follows the random ones.
        DomainLoadingItem(75.dp)
    }
}

/** The sources as one wrapping row, each drawn by [filterContent]; a click tells the source and its new state. */
@OptIn(ExperimentalLayoutApi::class)
fun LazyListScope.filteredFeedSourceItems(
    filteredFeedSources: List<FilteredFeedSource>,
    filterContent: @Composable (Modifier, FilteredFeedSource, (Boolean) -> Unit) -> Unit,
    onClick: (FilteredFeedSource, Boolean) -> Unit,
) {
    // All sources go into one lazy item, so the LazyColumn holds a single FlowRow that wraps the
    // chips rather than one item per source.
    item {
        FlowRow(modifier = Modifier.padding(16.dp)) {
            // Each chip gets 4 dp padding and a callback bound to its own source. The renderer
            // passes only the Boolean, and this pairs it with the source for onClick.
            filteredFeedSources.forEach { source -> filterContent(Modifier.padding(4.dp), source) { onClick(source, it) } }
        }
    }
}
