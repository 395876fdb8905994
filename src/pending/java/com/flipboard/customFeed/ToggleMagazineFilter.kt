/*
 * Inverts the magazine flag held in the given state, so a second invocation restores the original
 * value.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.MutableState

internal class ToggleMagazineFilter(
    private val selected: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        FilterFlags.setMagazineFlag(selected, !FilterFlags.readMagazineFlag(selected))
    }
}
