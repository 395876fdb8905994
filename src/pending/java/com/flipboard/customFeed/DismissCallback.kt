/*
 * Passes each invocation through to the wrapped action, with no extra behaviour.
 */
package com.flipboard.customFeed

internal class DismissCallback(
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        action()
    }
}
