/*
 * Inverts the given state by reading it with readSelectedFlag and writing the negated value back
 * with writeSelectedFlag.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.MutableState

internal class ToggleInclusiveFilter(
    private val selected: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        CustomFeedPresenter.writeSelectedFlag(selected, !CustomFeedPresenter.readSelectedFlag(selected))
    }
}
