/*
 * Fills a flow row with an optional add button, then one filterItem call per filter. Each call is
 * given a FilterToggleHandler that passes the item to onToggle. The body is skipped when the
 * changed-mask test holds and the composer reports skipping; otherwise trace events bracket it
 * while tracing is on. The add button and each item's remembered handler sit in their own
 * replaceable groups. A handler is rebuilt only when onToggle or its item changes.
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

internal class FilterFlowGridContent(
    private val onAdd: (() -> Unit)?,
    private val filters: List<FilteredFeedSource>,
    private val filterItem: Function5<Modifier, FilteredFeedSource, (Boolean) -> Unit, Composer, Int, Unit>,
    private val onToggle: (FilteredFeedSource, Boolean) -> Unit
) : Function3<FlowRowScope, Composer, Int, Unit> {
    override fun invoke(flowRow: FlowRowScope, composer: Composer, changed: Int) {
        if ((changed and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1720615965, changed, -1, "com.flipboard.customFeed.filterFlowGrid.<anonymous>.<anonymous> (CustomFeedViews.kt:1065)")
            }

            // The group is opened and closed whether or not onAdd is null. The dashed button
            // labelled "Add" is emitted only when onAdd is set.
            composer.startReplaceableGroup(1600112008)
            val onAdd = this.onAdd
            if (onAdd != null) {
                val modifier = Modifier.padding(4.dp)
                addFilterButtonDashed(modifier, "Add", onAdd, composer, 54, 0)
            }
            composer.endReplaceableGroup()

            // Items are emitted in list order, each with 4dp padding. An empty list leaves just
            // the optional add button.
            val iterator = filters.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                val modifier2 = Modifier.padding(4.dp)
                // Remembers the toggle handler keyed on the callback and the item
                composer.startReplaceableGroup(511388516)
                val onToggle = this.onToggle
                // A change in either value forces a new handler. With neither changed and a value
                // already stored, the earlier FilterToggleHandler is reused, so filterItem gets
                // the same instance across recompositions.
                val changedFlag = composer.changed(onToggle) or composer.changed(item)
                var value = composer.rememberedValue()
                if (changedFlag || value == Composer.Empty) {
                    value = FilterToggleHandler(onToggle, item)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceableGroup()
                // The remembered slot is untyped, so the stored handler is cast back to a Boolean
                // callback before use.
                @Suppress("UNCHECKED_CAST")
                filterItem(modifier2, item, value as (Boolean) -> Unit, composer, 6)
            }

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
