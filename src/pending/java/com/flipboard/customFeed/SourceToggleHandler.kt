/*
 * Passes a checked flag to onToggle together with the FeedSource it was built for.
 */
package com.flipboard.customFeed

internal class SourceToggleHandler(
    private val onToggle: (FeedSource, Boolean) -> Unit,
    private val source: FeedSource
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        onToggle(source, checked)
    }
}
