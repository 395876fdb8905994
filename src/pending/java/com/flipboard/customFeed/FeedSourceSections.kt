/*
 * Splits the feed sources into four lists by feedSourceType and adds one section to the lazy
 * column for each non-empty list, in the fixed order Topics, RSS Feeds, Magazines, Profiles. Every
 * section gets false as its third argument and no expand toggle, and all four share the same
 * onItemToggle callback.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.lazy.LazyListScope

internal class FeedSourceSections(
    private val sources: List<FeedSource>,
    private val onItemToggle: (FeedSource, Boolean) -> Unit
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        val topic = sources.filter { it.feedSourceType == FeedSourceType.Topic }
        // An empty type adds no section, so sources of a single type produce just one section, and
        // a source of any other type is never shown.
        if (topic.isNotEmpty()) {
            lazyColumn.filterSection("Topics", topic, false, onExpandToggle = null, icon = CustomFeedComposables.topicsIcon, onSourceToggle = onItemToggle)
        }
        val rss = sources.filter { it.feedSourceType == FeedSourceType.RssFeed }
        if (rss.isNotEmpty()) {
            lazyColumn.filterSection("RSS Feeds", rss, false, onExpandToggle = null, icon = CustomFeedComposables.rssFeedsIcon, onSourceToggle = onItemToggle)
        }
        val magazine = sources.filter { it.feedSourceType == FeedSourceType.Magazine }
        if (magazine.isNotEmpty()) {
            // Magazines go through magazineFilterSection instead of filterSection.
            lazyColumn.magazineFilterSection("Magazines", magazine, false, onExpandToggle = null, icon = CustomFeedComposables.magazinesIcon, onSourceToggle = onItemToggle)
        }
        val profile = sources.filter { it.feedSourceType == FeedSourceType.Profile }
        if (profile.isNotEmpty()) {
            lazyColumn.filterSection("Profiles", profile, false, onExpandToggle = null, icon = CustomFeedComposables.profilesIcon, onSourceToggle = onItemToggle)
        }
    }
}
