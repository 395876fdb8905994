package com.flipboard.customFeed

/**
 * Runs the wrapped action on each invoke and keeps no state.
 */
internal class SearchCallback(
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        action()
    }
}
