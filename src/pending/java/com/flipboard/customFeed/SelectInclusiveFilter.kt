/*
 * Sends FilterMode.Inclusive to the given selection callback each time it is invoked.
 */
package com.flipboard.customFeed

internal class SelectInclusiveFilter(
    private val onSelect: (FilterMode) -> Unit
) : () -> Unit {
    override fun invoke() {
        onSelect.invoke(FilterMode.Inclusive)
    }
}
