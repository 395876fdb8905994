/*
 * Row body for a failed web fetch. It shows the shared loading-error title and a description
 * formatted with the URL of the FetchingError status, and passes onClick on to
 * showProcessingItemError.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal class ErrorWebRow(private val status: FlipStatus, private val onClick: () -> Unit, private val i: Int) :  Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, p2: Int) {
        rowScope.run {
            if ((p2 and 81) == 16 && composer.skipping) {
                composer.skipToGroupEnd();
                return;
            }
            if (isTraceInProgress()) {
                traceEventStart(1884318669, p2, -1, "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:255)");
            }
            // status must be a FlipStatus.FetchingError, or the cast throws ClassCastException.
            // The flags handed on are (i shr 12) and 896, so i = 3670016 gives 896 and i = 0 gives
            // 0.
            showProcessingItemError(
                stringResource(R.string.flip_compose_loading_state_error_title, composer, 0),
                stringResource(R.string.flip_compose_loading_state_error_web_description_format, arrayOf<Any?>((status as FlipStatus.FetchingError).url()), composer, 64),
                onClick, composer, (i shr 12) and 896);

            if (isTraceInProgress()) {
                traceEventEnd();
            }
        }
    }

}
