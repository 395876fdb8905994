package com.flipboard.customFeed

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.flipboard.customFeed.FeedSourceType.Domain
import com.flipboard.customFeed.FeedSourceType.Profile
import com.flipboard.customFeed.FeedSourceType.Topic

/**
 * The lambda is kept as a single stored value, so every caller gets the same instance.
 */
internal object TuningPresenterSingletons {
    /**
     * The row is chosen by source type. isSelected drives the checked state, and title is the
     * label, or the domain text for domains. Any other type draws nothing.
     */
    val itemLambda: @Composable (Modifier, FilteredFeedSource, (Boolean) -> Unit) -> Unit =
        { modifier,
          filterSource,
          onClicked ->
            when (filterSource.sourceType) {
                Topic -> {
                    topicItem(
                        modifier = modifier,
                        title = filterSource.title,
                        selected = filterSource.isSelected,
                        onClicked = onClicked
                    )
                }

                Profile -> {
                    // The profile row is the only one that uses imageUrl.
                    filterProfileItem(
                        authorImageUrl = filterSource.imageUrl,
                        selected = filterSource.isSelected,
                        modifier = modifier,
                        title = filterSource.title,
                        onClicked = onClicked
                    )
                }

                Domain -> {
                    domainItem(
                        modifier = modifier,
                        domain = filterSource.title,
                        isFiltered = filterSource.isSelected ,
                        onClicked = onClicked
                    )
                }

                else -> {}
            }
        }
}
