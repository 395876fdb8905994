/*
 * Calls the stored onClick each time it is invoked, adding nothing else.
 */
package com.flipboard.customFeed

internal class SearchBarIconAction(private val onClick: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        onClick()
    }
}
