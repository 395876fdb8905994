/*
 * Lazy item for the selected-website row. It wraps an ItemRowBody built from the same status,
 * onClick and i in a composable lambda, keyed like that body's trace event, and passes it to
 * showItemRow with flags 6.
 */
package com.flipboard.flip

import androidx.compose.runtime.Composer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ItemRowWrapper(private val status: FlipStatus, private val onClick: () -> Unit, private val i: Int) :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, p2: Int) {
        if ((p2 and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd();
            return;
        }
        if (isTraceInProgress()) {
            traceEventStart(-2113185724, p2, -1, "com.flipboard.flip.Content.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:279)");
        }
        // Because ItemRowBody casts status, this item fits only a SelectedWebsite status.
        showItemRow(composableLambda(composer, -1902893872, true, ItemRowBody(status, onClick, i)), composer, 6);
        if (isTraceInProgress()) {
            traceEventEnd();
        }
    }

}
