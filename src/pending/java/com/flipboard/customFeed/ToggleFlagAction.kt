/*
 * Flips the wrapped Boolean holder each time it is called as a one-argument callback. True becomes
 * false and false becomes true, whatever argument is passed.
 */
package com.flipboard.customFeed

import h0.w0_2

internal class ToggleFlagAction(
    private val flag: w0_2<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        toggle(checked)
    }

    fun toggle(value: Boolean) {
        flag.value = !flag.value
    }
}
