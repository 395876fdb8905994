/*
 * Serializable wrapper holding a nullable list of recommendation groups under stream.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class ForYouRecommendationsResult(
    private val stream: List<RecommendationsBaseResult>?
)
