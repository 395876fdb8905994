/*
 * Negates the profile flag in the given state through FilterFlags, so two calls cancel each other
 * out.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.MutableState

internal class ToggleProfileFilter(
    private val selected: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        FilterFlags.setProfileFlag(selected, !FilterFlags.readProfileFlag(selected))
    }
}
