package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/**
 * One commentary entry (a comment, like or flip) of an item. Every field is defaulted, so partial
 * JSON decodes.
 */
@Serializable
class Item(
    val id: String? = null,
    val type: String? = null,
    val text: String? = null,
    val authorDisplayName: String? = null,
    val authorUsername: String? = null,
    val userid: String? = null,
    val authorImage: Image? = null,
    val dateCreated: Long = 0,
    val sectionLinks: List<SectionLink>? = null,
)
