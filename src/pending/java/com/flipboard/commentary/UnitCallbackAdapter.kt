package com.flipboard.commentary

/**
 * Adapts a simple Unit callback to the high-order function type
 */
internal class UnitCallbackAdapter(private val callback: () -> Unit) : () -> Unit {
    override fun invoke() {
        // Forwards straight to the wrapped callback, adding no checks or state.
        callback()
    }
}
