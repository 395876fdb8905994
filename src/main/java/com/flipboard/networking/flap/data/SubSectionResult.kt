/*
 * Holds one sub-section entry decoded by kotlinx.serialization; only remoteid and type are
 * required.
 */
package com.flipboard.networking.flap.data

import com.flipboard.networking.flap.response.Image
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubSectionResult(
    val feedType: String? = null,
    @SerialName("remoteid")
    val remoteid: String,
    val service: String? = null,
    val image: Image? = null,
    val title: String? = null,
    val type: String,
    @SerialName("linkType")
    private val linkType: String? = null,
) {
    /**
     * Mapped on each read: a null linkType gives SOURCE, and an unmatched one gives UNKNOWN.
     */
    val subSectionLinkType: SubSectionLinkType
        get() = SubSectionLinkType.fromResponseValue(linkType)
}
