/*
 * When invoked, reads the flag through isFlagEnabled and passes the result to onChange.
 */
package com.flipboard.customFeed

import h0.w0_2

internal class FlagToggleAction(
    private val onChange: (Boolean) -> Unit,
    private val flag: w0_2<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        onChange(isFlagEnabled(flag))
    }
}
