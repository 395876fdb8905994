/*
 * Decodable wrapper whose results default to an empty list when absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class RecommendedFiltersResult(val results: List<RecommendedFilterItem>? = emptyList())
