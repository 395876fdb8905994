package com.flipboard.commentary

/**
 * Maps elements from a list using a transform function.
 */
class ListElementMapper(
    private val transform: (Any?) -> Any?,
    private val list: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException for an index outside the list; transform reruns on every
     * call.
     */
    override fun invoke(index: Int): Any? {
        return transform(list[index])
    }
}
