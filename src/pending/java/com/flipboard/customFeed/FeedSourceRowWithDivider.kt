/*
 * Renders one feed source with rssFeedItem, passing its title, imageUrl and metricsDisplay and
 * false for both flags. The checked callback is a FeedSourceToggleHandlerAlt bound to this source,
 * so each toggle reaches onToggle with that source.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class FeedSourceRowWithDivider(
    private val onToggle: (FeedSource) -> Unit
) {
    @Composable
    operator fun invoke(
        modifier: Modifier,
        feedSource: FeedSource,
        ignored: (Boolean) -> Unit
    ) {
        val title = feedSource.title
        val iconUrl = feedSource.imageUrl
        val metricsDisplay = feedSource.metricsDisplay
        val enabledFlag = false
        val checkedFlag = false
        val onCheckedHandler = FeedSourceToggleHandlerAlt(onToggle, feedSource)

        rssFeedItem(
            modifier,
            title,
            iconUrl,
            metricsDisplay,
            enabledFlag,
            checkedFlag,
            onCheckedHandler
        )
    }
}
