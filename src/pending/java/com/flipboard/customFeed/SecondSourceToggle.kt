/*
 * Passes the checked flag to onToggle with the second source; a list shorter than two throws.
 */
package com.flipboard.customFeed

internal class SecondSourceToggle(
    private val onToggle: (FeedSource, Boolean) -> Unit,
    private val sources: List<FeedSource>
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        onToggle(sources[1], checked)
    }
}
