/*
 * Passes a checked flag to onToggle together with the FilteredFeedSource it was built for.
 */
package com.flipboard.customFeed

internal class FilterToggleHandler(
    private val onToggle: (FilteredFeedSource, Boolean) -> Unit,
    private val filter: FilteredFeedSource
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        onToggle(filter, checked)
    }
}
