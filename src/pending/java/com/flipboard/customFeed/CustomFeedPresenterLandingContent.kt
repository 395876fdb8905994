/*
 * A composable-style function object that renders one feed source as a sourceFeedItem row. A tap
 * calls the stored onSourceToggled with that source, and tracing wraps the call when it is active.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

internal class CustomFeedPresenterLandingContent(private val onSourceToggled: (FeedSource) -> Unit) :
    (Modifier, FeedSource, (Boolean) -> Unit, Composer, Int) -> Unit {
    override fun invoke(
        modifier: Modifier,
        feedSource: FeedSource,
        onFeedSourceToggled: (Boolean) -> Unit,
        composer: Composer,
        changed: Int
    ) {
        renderContent(modifier, feedSource, onFeedSourceToggled, composer, changed)
    }

    fun renderContent(
        modifier: Modifier,
        feedSource: FeedSource,
        onFeedSourceToggled: (Boolean) -> Unit,
        composer: Composer,
        changed: Int
    ) {
        // The start and end events are each guarded by the same check, so they pair up when
        // tracing stays on for the whole call.
        if (isTraceInProgress()) {
            traceEventStart(
                -2045599464,
                changed,
                -1,
                "com.flipboard.customFeed.CustomFeedPresenter.LandingScreen.<anonymous>.<anonymous>.<anonymous> (CustomFeedPresenter.kt:576)"
            )
        }
        // The flags argument keeps only the bits of changed under mask 0xE and ORs in fixed bits.
        // For example, changed = 0x7 gives 0x6 | 0x1B0000 = 0x1B0006. Both booleans are passed as
        // false.
        sourceFeedItem(
            modifier,
            feedSource.title,
            feedSource.imageUrl,
            feedSource.author,
            feedSource.metricsDisplay,
            false,
            false,
            { onSourceToggled.invoke(feedSource) },
            composer,
            0xE and changed or 0x1B0000,
            0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
