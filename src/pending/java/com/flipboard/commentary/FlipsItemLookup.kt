/*
 * Returns the callback's result for the list item at the given index.
 */
package com.flipboard.commentary

internal class FlipsItemLookup(
    private val callback: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return callback(items[index])
    }

}
