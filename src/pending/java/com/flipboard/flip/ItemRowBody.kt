/*
 * Row body for a selected website. Unless the composer can skip this group, it casts status to
 * FlipStatus.SelectedWebsite and hands it, with onClick, to showSelectedWebsite, wrapped in trace
 * events while tracing is on.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ItemRowBody(private val status: FlipStatus, private val onClick: () -> Unit, private val i: Int) :
    Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, p2: Int) {
        rowScope.run {
            if ((p2 and 81) == 16 && composer.skipping) {
                composer.skipToGroupEnd();
                return;
            }
            if (isTraceInProgress()) {
                traceEventStart(-1902893872, p2, -1, "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:280)");
            }
            // Any other status subtype makes the cast throw. The flags are (i shr 15) and 112, so
            // i = 3670016 gives 112.
            showSelectedWebsite(status as FlipStatus.SelectedWebsite, onClick, composer, (i shr 15) and 112);
            if (isTraceInProgress()) {
                traceEventEnd();
            }
        }
    }

}
