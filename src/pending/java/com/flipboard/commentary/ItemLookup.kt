/*
 * Returns the callback's value for the item at that index.
 */
package com.flipboard.commentary

internal class ItemLookup(
    private val callback: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return callback(items[index])
    }

}
