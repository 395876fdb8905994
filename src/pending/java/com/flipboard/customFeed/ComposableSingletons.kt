/*
 * Holds four composable lambdas built once in an object, so every caller shares the same instance
 * instead of making a new one on each recomposition. Each is registered with an integer key and
 * passes false as the tracking flag, which suits lambdas that capture no state. Each body is
 * bracketed by trace start and end calls that run only while tracing is active and reuse that key.
 * Three lambdas skip their body when the change flags allow it. The animated-visibility lambda has
 * no such check.
 */
package com.flipboard.customFeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import b0.e2_2

import b0.o0_2

import s1.m0_2

object ComposableSingletons {
    /**
     * There is no change-flag check here, so the body runs on every invocation, passing fixed zero
     * and null arguments to drawItemBackground.
     */
    val animatedVisibilityLambda =
        composableLambdaInstance((721797563), false) { it: AnimatedVisibilityScope, composer: Composer,
                                                       changed: Int ->
            if (isTraceInProgress()) traceEventStart(
                721797563,
                changed, -1,
                "com.flipboard.customFeed.ComposableSingletons\$CustomFeedViewsKt.lambda-1.<anonymous> (CustomFeedViews.kt:407)"
            )
            drawItemBackground(null, (0L),
                null, composer, (0), (0x7))
            // This is guarded by the same isTraceInProgress check as the start call, so start and
            // end stay paired.
            if (isTraceInProgress()) traceEventEnd()
        }
    /**
     * The body runs unless the flags masked with 0xb equal 2 and the composer is skipping. With
     * changed = 2 the body is skipped through skipToGroupEnd, while with changed = 3 the masked
     * value 3 differs from 2 and the body runs.
     */
    val searchTitleTextLambda =
        composableLambdaInstance((-2074499619), false) { composer: Composer, changed: Int ->
            if ((changed and 0x0000000b) != 0x00000002 || !composer.skipping) {
                if (isTraceInProgress()) traceEventStart(
                    -2074499619,
                    changed, -1,
                    "com.flipboard.customFeed.ComposableSingletons\$CustomFeedViewsKt.lambda-2.<anonymous> (CustomFeedViews.kt:751)"
                )
                // The add_more_search_title string is resolved inside composition on each run, and
                // the values 14 and 20 reach m0_2 through e2.t_2.e.
                e2_2.b(
                    (p1.h_2.a(flipboard.core.R.string.add_more_search_title, composer, (0))),
                    null,
                    (0x0),
                    (0x0),
                    null,
                    null,
                    null,
                    (0x0),
                    null,
                    null,
                    (0x0),
                    (0),
                    false,
                    (0),
                    (0), null,
                    m0_2(
                        (0x0),
                        e2.t_2.e(14),
                        null,
                        null,
                        null,
                        null,
                        null,
                        (0x0),
                        null,
                        null,
                        null,
                        (0x0),
                        null,
                        null,
                        null,
                        null,
                        e2.t_2.e(20),
                        null,
                        null,
                        null,
                        null,
                        null,
                        (4128765),
                        null,
                    ),
                    composer,

                    (0), (0x180000), (0xfffe),
                )
                if (isTraceInProgress()) traceEventEnd()
            } else composer.skipToGroupEnd()
        }
    /**
     * This uses the same skip rule and the same title string as searchTitleTextLambda, here
     * together with the text_primary color resource.
     */
    val searchTitleIconLambda =
        composableLambdaInstance((-1600980676), false) { composer: Composer, changed: Int ->
            if ((changed and 0x0000000b) != 0x00000002 || !composer.skipping) {
                if (isTraceInProgress()) traceEventStart(
                    -1600980676,
                    changed, -1,
                    "com.flipboard.customFeed.ComposableSingletons\$CustomFeedViewsKt.lambda-3.<anonymous> (CustomFeedViews.kt:744)"
                )
                o0_2.b(
                    (e0.c_2.a(c0.a_2.b_2.a)),
                    (p1.h_2.a(flipboard.core.R.string.add_more_search_title, composer, (0))),
                    null,
                    (p1.c_2.a(com.flipboard.ui.core.R.color.text_primary, composer, (0))), composer,
                    (0), (0x4)
                )
                if (isTraceInProgress()) traceEventEnd()
            } else composer.skipToGroupEnd()
        }
    /**
     * This uses the same skip rule and calls showExpandableButton with the constant true and an
     * empty lambda, so it captures nothing and can be shared.
     */
    val toggleLambda =
        composableLambdaInstance((-155336738), false) { composer: Composer, changed: Int ->
            if ((changed and 0x0000000b) != 0x00000002 || !composer.skipping) {
                if (isTraceInProgress()) traceEventStart(
                    -155336738,
                    changed, -1,
                    "com.flipboard.customFeed.ComposableSingletons\$CustomFeedViewsKt.lambda-4.<anonymous> (CustomFeedViews.kt:1344)"
                )
                showExpandableButton(
                    (true),
                    {},
                    composer,
                    (0x36), (0x0),
                )
                if (isTraceInProgress()) traceEventEnd()
            } else composer.skipToGroupEnd()
        }
}
