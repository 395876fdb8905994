/*
 * Fills a flow row with one sourceItem call per source, in list order and with 4dp padding each.
 * Each call is handed a SourceToggleHandler that passes that source and the checked flag to
 * onToggle. The body is skipped when the changed-mask test holds and the composer reports
 * skipping. Trace events bracket it while tracing is on.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SourceFlowGridContent(
    private val sources: List<FeedSource>,
    private val sourceItem: Function5<Modifier, FeedSource, (Boolean) -> Unit, Composer, Int, Unit>,
    private val onToggle: (FeedSource, Boolean) -> Unit
) : Function3<FlowRowScope, Composer, Int, Unit> {
    override fun invoke(flowRow: FlowRowScope, composer: Composer, changed: Int) {
        if ((changed and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1532371761, changed, -1, "com.flipboard.customFeed.sourceFlowGrid.<anonymous>.<anonymous> (CustomFeedViews.kt:886)")
            }

            val iterator = sources.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                val modifier = Modifier.padding(4.dp)
                // A new handler is built on every pass rather than remembered, so sourceItem gets
                // a fresh instance on each recomposition. An empty list emits nothing.
                val toggleHandler = SourceToggleHandler(onToggle, item)
                sourceItem(modifier, item, toggleHandler, composer, 70)
            }

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
