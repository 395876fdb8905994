/*
 * Feeds the list item at an index to the callback and returns its result.
 */
package com.flipboard.commentary

internal class LikesItemLookup(
    private val callback: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return callback(items[index])
    }

}
