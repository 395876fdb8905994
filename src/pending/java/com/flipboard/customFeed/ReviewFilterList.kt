/*
 * Fills the review screen's lazy column with one keyed sorting item followed by two filter grids:
 * the first holds filters with FilterMode.Inclusive and the second those with
 * FilterMode.Exclusive. ReviewFilterItem builds the sorting item and reports the chosen ranking
 * through onRankingSelect. Each grid reads its expanded state from its own MutableState and flips
 * it with a toggle wrapper. A mode choice in either grid reaches onSelectFilter with that grid's
 * mode fixed by SelectInclusiveFilter or SelectExclusiveFilter.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import filter.RankingKey

internal class ReviewFilterList(
    private val filters: List<FilteredFeedSource>,
    private val onFilterToggle: (FilteredFeedSource, enabled: Boolean) -> Unit,
    private val presenter: CustomFeedPresenter,
    private val rankingKey: RankingKey,
    private val options: List<RankingKey>,
    private val onRankingSelect: (RankingKey) -> Unit,
    private val flags: Int,
    private val showInclusive: MutableState<Boolean>,
    private val onSelectFilter: (FilterMode) -> Unit,
    private val showExclusive: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // The fixed key review_sorting_option lets the lazy list keep this item's identity and
        // state when the grids below it change.
        lazyColumn.item(
            key = "review_sorting_option",
            content = composableLambdaInstance(
                -122382538,
                true,
                ReviewFilterItem(presenter, rankingKey, options, onRankingSelect, flags)
            )
        )
        // Both grids are added even when their filtered list is empty.
        val filter = filters.filter { it.filterType == FilterMode.Inclusive }
        lazyColumn.filterFlowGrid("Show me content with:", filter, CustomFeedPresenter.readSelectedFlag(showInclusive), onExpandToggle = ToggleInclusiveFilter(showInclusive), icon = CustomFeedComposables.includedFiltersIcon, onFilterToggle = onFilterToggle, onModeSelect = SelectInclusiveFilter(onSelectFilter))
        val exclude = filters.filter { it.filterType == FilterMode.Exclusive }
        lazyColumn.filterFlowGrid("Don't show me content with:", exclude, CustomFeedPresenter.readExpandedFlag(showExclusive), onExpandToggle = ToggleExclusiveFilter(showExclusive), icon = CustomFeedComposables.excludedFiltersIcon, onFilterToggle = onFilterToggle, onModeSelect = SelectExclusiveFilter(onSelectFilter))
    }
}
