/*
 * Holds one search result decoded by kotlinx.serialization, with every field optional so missing
 * keys take their defaults. getAuthorName chooses an author field by comparing feedType with the
 * companion's string constants.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * Weights default to 0f and flags to false, but since their types are nullable, an explicit JSON
 * null still decodes to null.
 */
@Serializable
data class SearchItemResult (
    val title: String? = null,
    val description: String? = null,
    val imageURL: String? = null,
    val service: String? = null,
    val remoteid: String? = null,
    val feedType: String? = null,
    val metricsDisplay: String? = null,
    val magazineAuthor: String? = null,
    val userid: String? = null,
    val username: String? = null,
    val verifiedType: String? = null,
    val categoryList: String? = null,
    val categoryListWeight: Float? = 0f,
    val category: String? = null,
    val categoryTitle: String? = null,
    val categoryWeight:Float? = 0f,
    val verified: Boolean? = false,
    val isFavicon: Boolean? = false,
    val customizationType: String? = null
) {
    // JVM-transient only: still serialized, but left out of equals, hashCode and toString
    @Transient
    val searchTerm: String? = null

    /**
     * A "magazine" feedType yields magazineAuthor, "profile" yields username, and any other or
     * null feedType yields null.
     */
    fun getAuthorName() =
        when {
            feedType == magazineType -> magazineAuthor
            feedType == profileType -> username
            else -> null
        }

    /**
     * Plain string values matched against feedType; only magazineType and profileType are read
     * within this class.
     */
    companion object {
        val feedTypeFeed = "feed"
        val profileType = "profile"
        val loadingType = "loading"
        val storyType = "story"
        val topicType = "topic"
        val magazineType = "magazine"
        val keywordSearchType = "keyword_search"
    }
}
