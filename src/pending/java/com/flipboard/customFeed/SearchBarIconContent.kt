/*
 * Composes an FLIconButtonVector, passing it the value from e0.b_2.a, the text_primary color and a
 * click action that calls onClick. The click action is a SearchBarIconAction kept in a remembered
 * slot inside a replaceable group. It is rebuilt only when onClick changes or nothing is stored
 * yet. The body runs on every call with no skip check, and trace events bracket it while tracing
 * is on.
 */
package com.flipboard.customFeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.colorResource
import ui.button.FLIconButtonVector

internal class SearchBarIconContent(
    private val onClick: () -> Unit,
    private val changedFlags: Int
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    override fun invoke(animatedVisibility: AnimatedVisibilityScope, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(-545055037, changed, -1, "com.flipboard.customFeed.SearchBar.<anonymous>.<anonymous> (CustomFeedViews.kt:734)")
        }

        val icon = e0.b_2.a(c0.a_2.b_2.a)
        val iconColor = colorResource(com.flipboard.ui.core.R.color.text_primary, composer, 0)

        // Remembers the click wrapper keyed on onClick
        composer.startReplaceableGroup(1157296644)
        val onClickChanged = composer.changed(onClick)
        var rememberedValue = composer.rememberedValue()
        // Reusing the stored wrapper keeps the same action instance across recompositions while
        // onClick stays the same.
        val action = if (onClickChanged || rememberedValue == Composer.Empty) {
            rememberedValue = SearchBarIconAction(onClick)
            composer.updateRememberedValue(rememberedValue)
            rememberedValue
        } else {
            rememberedValue
        }
        composer.endReplaceableGroup()

        // rememberedValue returns an untyped value, so the action is cast back to a no-argument
        // callback here.
        @Suppress("UNCHECKED_CAST")
        FLIconButtonVector(icon, action as () -> Unit, null, null, false, null, iconColor, composer, 0, 60)

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
