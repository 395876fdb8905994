/*
 * Flips the boolean in the given state by reading it with readExpandedFlag and writing the
 * opposite value back with writeExpandedFlag.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.MutableState

internal class ToggleExclusiveFilter(
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        CustomFeedPresenter.writeExpandedFlag(expanded, !CustomFeedPresenter.readExpandedFlag(expanded))
    }
}
