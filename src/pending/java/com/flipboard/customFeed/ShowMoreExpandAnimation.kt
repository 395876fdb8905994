/*
 * Returns a 250 millisecond tween with default easing for any Boolean transition segment. The work
 * is wrapped in a replaceable group and, while tracing is on, in trace events. The segment is
 * never read, so both directions of the transition get the same timing.
 */
package com.flipboard.customFeed

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object ShowMoreExpandAnimation : Function3<Transition.Segment<Boolean>, Composer, Int, FiniteAnimationSpec<Float>> {
    override fun invoke(segment: Transition.Segment<Boolean>, composer: Composer, changed: Int): FiniteAnimationSpec<Float> {
        composer.startReplaceableGroup(689141501)
        if (isTraceInProgress()) {
            traceEventStart(689141501, changed, -1, "com.flipboard.customFeed.ShowMoreExpandableButton.<anonymous> (CustomFeedViews.kt:1097)")
        }

        val animationSpec = tween<Float>(250)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceableGroup()

        return animationSpec
    }
}
