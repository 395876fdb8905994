/*
 * Row body for the flip loading state. It resolves the flip loading title and description strings
 * and passes them, with onClick, to showProcessingItemLoading.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal class LoadingFlipRow(private val onClick: () -> Unit, private val i: Int) :
    Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, p2: Int) {
        rowScope.run {
            if ((p2 and 81) == 16 && composer.skipping) {
                composer.skipToGroupEnd();
                return;
            }
            if (isTraceInProgress()) {
                traceEventStart(1545815499, p2, -1, "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:233)");
            }
            // The flags argument is (i shr 12) and 896. For i = 3670016 it is 896, and for any i
            // with bits 19 to 21 clear it is 0.
            showProcessingItemLoading(stringResource(R.string.flip_compose_loading_state_flip_title, composer, 0), stringResource(R.string.flip_compose_loading_state_flip_description, composer, 0), onClick, composer, (i shr 12) and 896);
            if (isTraceInProgress()) {
                traceEventEnd();
            }
        }
    }

}
