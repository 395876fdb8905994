/*
 * Serializable recommendation group: decoding requires type, while groupType, sectionID, service
 * and items fall back to null when absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class RecommendationsBaseResult(
    private val type: String,
    private val groupType: String? = null,
    private val sectionID: String? = null,
    private val service: String? = null,
    private val items: List<RecommendedItemResult>? = null
)
