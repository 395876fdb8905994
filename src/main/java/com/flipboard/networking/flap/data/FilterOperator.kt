/*
 * Combines child filter sources under a logic operator and converts the whole tree into nested
 * FilterResponse values.
 */
package com.flipboard.networking.flap.data

import filter.FilterResponseSource
import filter.LogicOperator
import kotlinx.serialization.Serializable

@Serializable
data class FilterOperator(
    val type: LogicOperator,
    val expressions: List<FilterResponseSource>
): FilterResponseSource {
    /**
     * Recurses through each child in order; function and arguments stay null.
     */
    override fun getFilterResponse(): FilterResponse = FilterResponse(
        type = type.responseValue,
        expressions = expressions.map { it.getFilterResponse() }
    )
}
