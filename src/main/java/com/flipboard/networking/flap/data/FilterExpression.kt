/*
 * Pairs a section kind and match mode with string arguments as a leaf filter node that converts to
 * a FilterResponse.
 */
package com.flipboard.networking.flap.data

import filter.FilterResponseSource
import filter.MatchMode
import filter.SectionKind
import kotlinx.serialization.Serializable

@Serializable
data class FilterExpression(
    val type: SectionKind,
    val function: MatchMode,
    val arguments: List<String>
): FilterResponseSource {
    /**
     * Copies each enum's responseValue string; expressions keeps its null default.
     */
    override fun getFilterResponse(): FilterResponse = FilterResponse(
        type = type.responseValue,
        function = function.responseValue,
        arguments = arguments
    )
}
