/*
 * Passes the given text, uppercased, to b0.e2_2.b along with the text_primary color and the
 * theme's label style. The body is skipped when the changed-mask test holds and the composer is
 * skipping. Trace events bracket the body while tracing is on.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.colorResource
import java.util.Locale
import theme.AppTheme

internal class FollowingTextContent(
    private val text: String
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1649208372, changed, -1, "com.flipboard.customFeed.FollowingOrRecommendedTextSwitch.<anonymous>.<anonymous>.<anonymous> (CustomFeedViews.kt:1322)")
            }

            val tint = colorResource(com.flipboard.ui.core.R.color.text_primary, composer, 0)
            val textStyle = AppTheme.TextStyles.labelStyle()
            // Locale.ROOT keeps the result independent of the device language, so "following"
            // always becomes "FOLLOWING".
            val uppercased = text.uppercase(Locale.ROOT)
            b0.e2_2.b(
                uppercased, null, tint, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                textStyle, composer, 0, 0, 65530
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
