/*
 * Passes the checked flag to onToggle with the first source; an empty list throws
 * IndexOutOfBoundsException.
 */
package com.flipboard.customFeed

internal class FirstSourceToggle(
    private val onToggle: (FeedSource, Boolean) -> Unit,
    private val sources: List<FeedSource>
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        onToggle(sources[0], checked)
    }
}
