/*
 * Applies mapper to the list element at an index; bad indexes throw.
 */
package com.flipboard.commentary

class ListItemMapper(private val mapper: (Any?) -> Any?, private val list: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int) = mapper(list[p1])
}
