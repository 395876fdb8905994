package com.flipboard.commentary

/**
 * Returns null for any item.
 */
internal object LikesNoOpCallback : (Any?) -> Nothing? {
    /**
     * Never inspects its argument; the result is always null.
     */
    override fun invoke(it: Any?): Nothing? = null
}
