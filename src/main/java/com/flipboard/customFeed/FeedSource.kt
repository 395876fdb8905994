/*
 * Models a selectable feed source whose identity is its remote id, compared after adding an
 * "auth/" prefix when it is missing. Ids that differ only by that prefix therefore match and are
 * equal. Selection is a mutable flag that starts from the constructor argument and is left out of
 * equality. The companion builds and recognizes ids by fixed prefixes.
 */
package com.flipboard.customFeed

open class FeedSource(
    val remoteId: String,
    val title: String,
    val imageUrl: String?,
    val sourceType: FeedSourceType,
    val author: String? = null,
    val metricsDisplay: String? = null,
    selected: Boolean = false
) {
    var isSelected: Boolean = selected

    /**
     * Example: "abc" becomes "auth/abc", while "auth/abc" is returned unchanged, so the prefix is
     * never doubled.
     */
    protected fun withAuthPrefix(originalRemoteId: String): String =
        if (!originalRemoteId.startsWith("auth/")) "auth/$originalRemoteId" else originalRemoteId

    /**
     * Both sides are normalized first, so "abc" matches "auth/abc" in either direction.
     */
    fun matchesRemoteId(remoteIdComparison: String): Boolean {
        val normalizedRemoteId = withAuthPrefix(remoteId)
        val normalizedComparison = withAuthPrefix(remoteIdComparison)
        return normalizedRemoteId == normalizedComparison
    }

    /**
     * Equality uses the prefix-normalized id; title, type and selection are ignored. The hash is of
     * the normalized id too, so equal sources hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is FeedSource) return false
        return matchesRemoteId(other.remoteId)
    }

    override fun hashCode(): Int = withAuthPrefix(remoteId).hashCode()

    companion object {
        fun topicIdFor(sourceDomain: String): String = "flipboard/topic%2Fs:$sourceDomain"

        // A null id is never a topic or RSS id, and any value from topicIdFor passes isTopicId.
        fun isTopicId(id: String?): Boolean = id != null && id.startsWith("flipboard/topic%2Fs:")

        fun isRssId(id: String?): Boolean = id != null && id.startsWith("flan/rss")
    }
}
