/*
 * Inverts the topics flag in the given state, read and then written through FilterFlags.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.MutableState

internal class ToggleTopicFilter(
    private val selected: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        FilterFlags.setTopicsFlag(selected, !FilterFlags.readTopicsFlag(selected))
    }
}
