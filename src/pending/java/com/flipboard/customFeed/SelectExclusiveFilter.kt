/*
 * Reports FilterMode.Exclusive to the given selection callback on every invocation.
 */
package com.flipboard.customFeed

internal class SelectExclusiveFilter(
    private val onSelect: (FilterMode) -> Unit
) : () -> Unit {
    override fun invoke() {
        onSelect.invoke(FilterMode.Exclusive)
    }
}
