package com.flipboard.commentary

/**
 * Returns null for any item.
 */
internal object FlipsNoOpCallback : (Any?) -> Nothing? {
    /**
     * Ignores its argument; every caller receives null whatever the item.
     */
    override fun invoke(it: Any?): Nothing? = null
}
