package com.flipboard.flip

// Ignores the index it is given and runs the callback.
internal class IndexedCallbackAction(
    private val callback: () -> Unit,
) : (Int) -> Unit {
    /**
     * Every index, including zero or negative, triggers exactly one callback call.
     */
    override fun invoke(p1: Int) {
        callback()
    }
}
