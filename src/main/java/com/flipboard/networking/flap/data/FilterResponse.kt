package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * Expressions fill function and arguments and operators fill expressions; the other fields stay
 * null.
 */
@Serializable
data class FilterResponse internal constructor(
    val type: String, // conforms to SectionKind, LogicOperator
    val expressions: List<FilterResponse>? = null,
    val function: String? = null, // conforms to MatchMode
    val arguments: List<String>? = null
)
