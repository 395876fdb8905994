/*
 * Decodable recommended filter whose score, section and title each become null when absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class RecommendedFilterItem(val score: Double? = null, val section: String? = null, val title: String? = null)
