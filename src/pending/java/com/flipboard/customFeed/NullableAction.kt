/*
 * Runs the wrapped action when invoked; if the action is null, invoking does nothing.
 */
package com.flipboard.customFeed

internal class NullableAction(
    private val action: (() -> Unit)?
) : Function0<Unit> {
    override fun invoke() {
        action?.invoke()
    }
}
