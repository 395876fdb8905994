/*
 * Renders one feed source with topicItem, passing its title and false for both flags. The checked
 * callback is a FeedSourceToggleHandler bound to this source, so any toggle reports the source
 * rather than the Boolean.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class FeedSourceRow(
    private val onToggle: (FeedSource) -> Unit
) {
    @Composable
    operator fun invoke(
        modifier: Modifier,
        feedSource: FeedSource,
        ignored: (Boolean) -> Unit
    ) {
        val title = feedSource.title
        val onToggleHandler = onToggle
        val enabledFlag = false
        val checkedFlag = false
        val onCheckedHandler = FeedSourceToggleHandler(onToggleHandler, feedSource)

        topicItem(
            modifier,
            title,
            enabledFlag,
            checkedFlag,
            onCheckedHandler
        )
    }
}
