/*
 * Serializable wrapper for a SearchItemResult list; each field defaults to null when absent from
 * the input.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchItemsResult(
    val stream: List<SearchItemResult>? = null,
    val code: Int? = null,
    val time: Long? = null
)
