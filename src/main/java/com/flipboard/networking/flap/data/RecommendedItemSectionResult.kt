/*
 * Decodable item section: remoteid is required, and either image may be absent, becoming null.
 */
package com.flipboard.networking.flap.data

import com.flipboard.networking.flap.response.Image
import kotlinx.serialization.Serializable

@Serializable
data class RecommendedItemSectionResult(val remoteid: String, val image: Image? = null, val tileImage: Image? = null)
