/*
 * Holds one shared composable lambda that draws a tuning filter row, picking the widget from the
 * source's sourceType and passing the tap callback through unchanged. Topic and Domain sources
 * both render as DomainItem with the checkbox state taken from isSelected; any other type draws
 * nothing.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.flipboard.customFeed.FeedSourceType.Domain
import com.flipboard.customFeed.FeedSourceType.Profile
import com.flipboard.customFeed.FeedSourceType.Topic

internal object TuningPresenterSingletons {
    val itemLambda: @Composable (Modifier, FilteredFeedSource, (Boolean) -> Unit) -> Unit =
        { modifier,
          filterSource,
          onClicked ->
            when (filterSource.sourceType) {
                Topic -> {
                    DomainItem(
                        modifier = modifier,
                        text = filterSource.title,
                        domainEnabled = filterSource.isSelected,
                        onClicked = onClicked
                    )
                }

                // Profile rows always pass isSelected = true and carry the checked state through
                // enabled instead, with the author as the short name.
                Profile -> {
                    FilterProfileItem(
                        shortName = filterSource.author,
                        isSelected = true,
                        enabled = filterSource.isSelected,
                        modifier = modifier,
                        text = filterSource.title,
                        onClicked = onClicked
                    )
                }

                Domain -> {
                    DomainItem(
                        modifier = modifier,
                        text = filterSource.title,
                        domainEnabled = filterSource.isSelected,
                        onClicked = onClicked
                    )
                }

                else -> {}
            }
        }
}
