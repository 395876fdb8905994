/*
 * Lazy item for the processing loading state. It wraps LoadingProcessingRow in a composable lambda
 * keyed -977432364 and shows it through showItemRow.
 */
package com.flipboard.flip

import androidx.compose.runtime.Composer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class LoadingProcessingItem(private val onClick: () -> Unit, private val i: Int) :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, p2: Int) {
        // If p2 masked with 81 is 16 while the composer is skipping, the earlier output stays and
        // no trace event starts, so no end event is needed.
        if ((p2 and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd();
            return;
        }
        if (isTraceInProgress()) {
            traceEventStart(412291400, p2, -1, "com.flipboard.flip.Content.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:221)");
        }
        showItemRow(composableLambda(composer, -977432364, true, LoadingProcessingRow(onClick, i)), composer, 6);
        if (isTraceInProgress()) {
            traceEventEnd();
        }
    }

}
