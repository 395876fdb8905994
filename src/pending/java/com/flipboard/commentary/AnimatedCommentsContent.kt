/*
 * Builds the floating action button shown inside an animated visibility scope on the comments
 * sheet, tinted with the brand red color resource and showing the shared comment icon. Tapping it
 * runs SheetActionCallback, which passes the comment's attribution wrapped as a CommentaryHeader
 * to callback, or null when the comment has no attribution. Trace start and end calls bracket the
 * body only while tracing is active.
 */
package com.flipboard.commentary

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.FloatingActionButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.colorResource
import ui.CommentItem
import commentary.CommentaryPresenterComposables

/**
 * Animated content for comments sheet
 */
internal class AnimatedCommentsContent(
    private val callback: (CommentaryHeader?) -> Unit,
    private val comment: CommentItem
) : (AnimatedVisibilityScope, Composer, Int) -> Unit {
    override fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
        composerScope: Composer,
        i: Int
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                1646231,
                i,
                -1,
                "com.flipboard.commentary.CommentaryPresenter.CommentsSheetContent.<anonymous>.<anonymous> (CommentaryPresenter.kt:579)"
            )
        }
        // The click handler is created anew on each invocation and captures the same callback and
        // comment, so a tap always reports this item's attribution.
        FloatingActionButton(
            SheetActionCallback(callback, comment),
            null,
            null,
            null,
            colorResource(flipboard.core.R.color.brand_red, composerScope, 0),
            0L,
            null,
            CommentaryPresenterComposables.instance.commentIcon,
            composerScope,
            12582912,
            110
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
