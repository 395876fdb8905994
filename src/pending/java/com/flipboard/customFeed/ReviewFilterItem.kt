/*
 * Composes the sorting item of the review list by calling ReviewRankingOption with the presenter,
 * the current ranking key, its options and the selection callback. The composer may skip it, and
 * when tracing is active the call is wrapped in start and end trace events.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import filter.RankingKey

internal class ReviewFilterItem(
    private val presenter: CustomFeedPresenter,
    private val rankingKey: RankingKey,
    private val options: List<RankingKey>,
    private val onSelect: (RankingKey) -> Unit,
    private val parentFlags: Int
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Worked value: parentFlags 0x10 shifts to 0x2, giving (0x2 and 0xE) or 0x1040 or (0x2 and
     * 0x380) = 0x1042.
     */
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        flags: Int
    ) {
        // skipToGroupEnd keeps the previous output for this group in place of a new
        // ReviewRankingOption call.
        if ((flags and 0x51 == 16) && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The trace key -122382538 matches the key ReviewFilterList passes to
            // composableLambdaInstance.
            if (isTraceInProgress()) {
                traceEventStart(-122382538, flags, -1, "com.flipboard.customFeed.CustomFeedPresenter.ReviewFiltersScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CustomFeedPresenter.kt:1217)")
            }
            // The change flags come from the enclosing screen, not from this item
            CustomFeedPresenter.ReviewRankingOption(presenter, rankingKey, options, onSelect, composer, ((parentFlags shr 3) and 0xE) or 0x1040 or ((parentFlags shr 3) and 0x380))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
