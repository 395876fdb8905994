/*
 * Row body for an existing status. Unless the group can be skipped, it casts status to
 * FlipStatus.ExistingStatus and passes it with onClick to showExistingStatus.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ItemRowLinkBody(private val status: FlipStatus, private val onClick: () -> Unit, private val i: Int) :
    Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, p2: Int) {
        rowScope.run {
            if ((p2 and 81) == 16 && composer.skipping) {
                composer.skipToGroupEnd();
                return;
            }
            if (isTraceInProgress()) {
                traceEventStart(-1733642287, p2, -1, "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:287)");
            }
            // A status of any other type makes this cast throw ClassCastException. The flags
            // passed are (i shr 15) and 112, which is 0 for i = 0.
            showExistingStatus(status as FlipStatus.ExistingStatus, onClick, composer, (i shr 15) and 112);
            if (isTraceInProgress()) {
                traceEventEnd();
            }
        }
    }

}
