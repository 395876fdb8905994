/*
 * Serializable payload naming an item and where it came from; the carousel position defaults to
 * -1.
 */
package com.flipboard.customTabs

import kotlinx.serialization.Serializable

@Serializable
class CustomTabsData(
    val sectionId: String? = null,
    val itemId: String,
    val navFrom: String,
    val positionInRoundUpCarousel: Int = -1,
    val isItemPromoted: Boolean = false,
)
