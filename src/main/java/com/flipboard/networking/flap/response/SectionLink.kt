/*
 * Holds a section link decoded with kotlinx.serialization; every property has a default, so absent
 * JSON keys give null or false instead of a decoding error.
 */
package com.flipboard.networking.flap.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys remoteid and private map to remoteId and isPrivate; other properties use their own
 * names.
 */
@Serializable
class SectionLink(
    @SerialName("remoteid") val remoteId: String? = null,
    val feedType: String? = null,
    val type: String? = null,
    val service: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: Image? = null,
    val imageURL: String? = null,
    @SerialName("private") val isPrivate: Boolean = false,
    val userID: String? = null,
    val username: String? = null,
    val inReplyToAuthor: Boolean = false,
    val referringText: String? = null,
    val referringTextLoc: List<Int>? = null
)
