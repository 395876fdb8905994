/*
 * Forwards each invocation straight to the wrapped no-argument action, adding nothing.
 */
package com.flipboard.customFeed

internal class ActionCallback(
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        action()
    }
}
