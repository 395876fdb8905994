package com.flipboard.commentary

/**
 * Returns null for any item.
 */
internal object NoOpCallback : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always yields null for any item.
     */
    override fun invoke(it: Any?): Nothing? = null
}
