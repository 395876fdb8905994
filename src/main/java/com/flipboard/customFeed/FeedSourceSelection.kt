/*
 * Sets isSelected in place on each source of a list and returns the same instances in a new list.
 * Matching is done either against selections tagged with a given FilterType or against plain
 * FeedSource selections. Both paths use matchesRemoteId or equals, so a missing "auth/" prefix is
 * ignored. Every source is written, so sources with no match are reset to false.
 */
package com.flipboard.customFeed

fun applyFilterType(list: List<FeedSource>, filterType: FilterType, selectedFeedSources: List<FilteredFeedSource>): List<FeedSource> {
    return markSelectedByFilter(list, filterType, selectedFeedSources)
}

fun applySelectedSources(list: List<FeedSource>, selectedFeedSources: List<FeedSource>): List<FeedSource> {
    return markSelectedSources(list, selectedFeedSources)
}

fun FeedSource.toSelectedSource(filterType: FilterType): FilteredFeedSource {
    return newSelectedSource(this, filterType)
}

private fun newSelectedSource(feedSource: FeedSource, filterType: FilterType): FilteredFeedSource {
    return FilteredFeedSource(filterType, feedSource)
}

private fun markSelectedByFilter(
    list: List<FeedSource>,
    currentFilterType: FilterType,
    selectedFeedSources: List<FilteredFeedSource>
): List<FeedSource> {
    // Example: given one selection for id "a" under one filter type and another for "b" under a
    // second type, passing the first type leaves only sources matching "a" or "auth/a" selected.
    val filteredSources = selectedFeedSources.filter { it.filterType == currentFilterType }
    return list.map { feedSource ->
        val selectedMatch = filteredSources.firstOrNull { feedSource.matchesRemoteId(it.remoteId) }
        feedSource.isSelected = selectedMatch != null
        feedSource
    }
}

private fun markSelectedSources(list: List<FeedSource>, selectedFeedSources: List<FeedSource>): List<FeedSource> {
    return list.map { feedSource ->
        val selectedMatch = selectedFeedSources.firstOrNull { feedSource == it }
        feedSource.isSelected = selectedMatch != null
        feedSource
    }
}
