/*
 * Flips the RSS flag in the given state by reading it and then writing its opposite.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.MutableState

internal class ToggleRssFilter(
    private val selected: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        FilterFlags.setRssFlag(selected, !FilterFlags.readRssFlag(selected))
    }
}
