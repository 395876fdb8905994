/*
 * Holds article metadata decoded from JSON with kotlinx.serialization.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to their defaults: null for url and articleDate, and empty text or an
 * empty list for the others.
 */
@Serializable
class FlipResult(
    val url: String? = null,
    val title: String? = "",
    val description: String? = "",
    val author: String? = "",
    val publisherName: String? = "",
    val publisherAvatar: String? = "",
    val articleDate: FlipDate? = null,
    val images: List<FlusImages>? = emptyList(),
)
