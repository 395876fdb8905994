/*
 * Holds a serializable page layout: dp size bounds, areas with an optional landscape list, and
 * layout flags.
 */
package com.flipboard.data.models

import kotlinx.serialization.Serializable

/**
 * Omitted size bounds default to 0 and Int.MAX_VALUE, which leaves that side unbounded.
 */
@Serializable
data class PageTemplate(
    val id: Int,
    val name: String,
    val description: String,
    val types: List<String>,
    val minWidthDp: Int = 0,
    val minHeightDp: Int = 0,
    val maxWidthDp: Int = Int.MAX_VALUE,
    val maxHeightDp: Int = Int.MAX_VALUE,
    val maxFrequency: Float = 0f,
    val areas: List<Area>,
    val areasLandscape: List<Area>? = null,
    val allowedAsFirstPage: Boolean = false,
    val allowedAsFirstPageForPriorityOrdered: Boolean = false,
    val tweetList: Boolean = false,
    val allowOverlayLogo: Boolean = false
) {
    /**
     * Area is a plain class, not a data class, so two areas with equal fields don't compare equal.
     */
    @Serializable
    class Area(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val fullBleedPortrait: Boolean = false,
        val fullBleedLandscape: Boolean = false,
        val landscapeArea: Boolean = false
    )
}
