/*
 * Builds the search results in the lazy column as up to four sections, Topics, RSS Feeds,
 * Magazines and Profiles, each holding the sources of one feedSourceType. Each section keeps its
 * expanded state in its own MutableState, which FilterFlags reads and the matching Toggle*Filter
 * wrapper flips, so each section expands on its own. Selection changes from every section go to
 * the shared onItemToggle.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class SearchResultSections(
    private val loadState: LoadState,
    private val sources: List<FeedSource>,
    private val onItemToggle: (FeedSource, Boolean) -> Unit,
    private val topicsFlag: MutableState<Boolean>,
    private val rssFlag: MutableState<Boolean>,
    private val magazinesFlag: MutableState<Boolean>,
    private val profilesFlag: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // In the Completed state every section is shown, even an empty one
        val isCompleted = loadState is LoadState.Completed
        val topic = sources.filter { it.feedSourceType == FeedSourceType.Topic }
        // Example: if loadState is not Completed and sources hold two topics and no RSS feeds,
        // only Topics is added; once Completed, RSS Feeds is added as well and shows its
        // emptyText.
        if (isCompleted || topic.isNotEmpty()) {
            lazyColumn.filterSection("Topics", topic, FilterFlags.readTopicsFlag(topicsFlag), onExpandToggle = ToggleTopicFilter(topicsFlag), emptyText = "No topics in search results", icon = CustomFeedComposables.searchTopicsIcon, onSourceToggle = onItemToggle)
        }
        val rss = sources.filter { it.feedSourceType == FeedSourceType.RssFeed }
        if (isCompleted || rss.isNotEmpty()) {
            lazyColumn.filterSection("RSS Feeds", rss, FilterFlags.readRssFlag(rssFlag), onExpandToggle = ToggleRssFilter(rssFlag), emptyText = "rss is empty...", icon = CustomFeedComposables.searchRssFeedsIcon, onSourceToggle = onItemToggle)
        }
        val magazine = sources.filter { it.feedSourceType == FeedSourceType.Magazine }
        if (isCompleted || magazine.isNotEmpty()) {
            // Magazines use magazineFilterSection rather than filterSection.
            lazyColumn.magazineFilterSection("Magazines", magazine, FilterFlags.readMagazineFlag(magazinesFlag), onExpandToggle = ToggleMagazineFilter(magazinesFlag), emptyText = "No magazines in search results", icon = CustomFeedComposables.searchMagazinesIcon, onSourceToggle = onItemToggle)
        }
        val profile = sources.filter { it.feedSourceType == FeedSourceType.Profile }
        if (isCompleted || profile.isNotEmpty()) {
            lazyColumn.filterSection("Profiles", profile, FilterFlags.readProfileFlag(profilesFlag), onExpandToggle = ToggleProfileFilter(profilesFlag), emptyText = "No profiles in search results", icon = CustomFeedComposables.searchProfilesIcon, onSourceToggle = onItemToggle)
        }
    }
}
