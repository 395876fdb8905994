/*
 * Wraps a list of SectionResult values for kotlinx serialization.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * A missing results field decodes to an empty list.
 */
@Serializable
data class BoardResult(
    val results: List<SectionResult> = emptyList()
)
