/*
 * Wraps a click action so that calling the wrapper runs that action.
 */
package com.flipboard.commentary

internal class ClickCallback(private val onClick: () -> Unit) : () -> Unit {
    override fun invoke() = onClick.invoke()
}
