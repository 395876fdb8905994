/*
 * When invoked, runs onChanged only if the two stored Int values differ, for example 3 and 4.
 */
package com.flipboard.customFeed

internal class ChangedValueAction(
    private val oldValue: Int,
    private val newValue: Int,
    private val onChanged: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        if (oldValue != newValue) {
            onChanged()
        }
    }
}
