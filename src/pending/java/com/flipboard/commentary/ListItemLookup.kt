/*
 * Returns the callback's result for items[index]; an index out of range throws.
 */
package com.flipboard.commentary

internal class ListItemLookup(
    private val callback: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return callback(items[index])
    }

}
