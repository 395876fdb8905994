/*
 * Decodable recommended item; decoding fails without id, while other fields may be absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class RecommendedItemResult(val id: String, val type: String? = null, val title: String? = null, val section: RecommendedItemSectionResult? = null)
