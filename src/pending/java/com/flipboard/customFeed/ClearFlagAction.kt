/*
 * Sets the wrapped Boolean holder's value to false each time it is called as a no-argument
 * callback.
 */
package com.flipboard.customFeed

import h0.w0_2

internal class ClearFlagAction(
    private val flag: w0_2<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        clearFlag()
    }

    fun clearFlag() {
        flag.value = false
    }
}
