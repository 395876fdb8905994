package com.flipboard.commentary

/**
 * Returns null for any item.
 */
object NoOpCallback : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and always returns null, whatever value is passed.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
