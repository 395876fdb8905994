/*
 * Mutable serializable group of SearchItemResult entries with a category title; each field
 * defaults to null when absent from the input.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResultCategory(
    var categoryTitle: String? = null,
    var category: String? = null,
    var searchResultItems: List<SearchItemResult>? = null,
    var moreResult: String? = null
)
