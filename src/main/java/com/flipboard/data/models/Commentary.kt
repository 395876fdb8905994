package com.flipboard.data.models

/** One entry of an item's commentary: a comment, a like or a flip ([type]), with its author. */
data class Commentary(
    val id: String,
    val type: String?,
    val text: String?,
    val authorDisplayName: String?,
    val authorUsername: String?,
    val authorId: String?,
    val authorImage: ValidImage?,
    /** Seconds since 1970. */
    val dateCreated: Long,
    val sectionLinks: List<ValidSectionLink>?,
)
