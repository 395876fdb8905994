/*
 * Holds one section decoded by kotlinx.serialization, each property read from a JSON key of the
 * same spelling; only remoteid has no default and must be present.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults here, so a missing private flag reads as false and missing
 * subsection lists as empty; remoteid and feedType stay reassignable after decoding.
 */
@Serializable
data class SectionResult(
        @SerialName("remoteid") var remoteid: String,
        @SerialName("feedType") var feedType: String? = null,
        @SerialName("boardId") val boardId: String? = null,
        @SerialName("version") val version: Int? = null,
        @SerialName("service") val service: String? = null,
        @SerialName("title") val title: String? = null,
        @SerialName("description") val description: String? = null,
        @SerialName("private") val `private`: Boolean = false,
        val subsections: List<SubSectionResult> = emptyList(),
        val excludedSubsections: List<SubSectionResult> = emptyList(),
        val filter: FilterResponse? = null,
        val ranking: String? = null
)
