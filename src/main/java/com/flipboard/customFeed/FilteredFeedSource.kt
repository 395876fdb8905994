package com.flipboard.customFeed

/**
 * This Source is wrapped in a special Filtered (Inclusive or Exclusive) object
 */
class FilteredFeedSource(
    remoteId: String,
    title: String,
    imageUrl: String?,
    sourceType: FeedSourceType,
    val filterType: FilterType,
    author: String?,
    metricsDisplay: String?,
    isSelected: Boolean = false
) : FeedSource(remoteId, title, imageUrl, sourceType, author, metricsDisplay, isSelected) {

    /**
     * Copies every field of feedSource, including isSelected, and adds filterType. Equality counts
     * filterType, so one source can be wrapped once as Inclusive and once as Exclusive, and both
     * kept together in a set.
     */
    constructor(filterType: FilterType, feedSource: FeedSource) : this(
        feedSource.remoteId,
        feedSource.title,
        feedSource.imageUrl,
        feedSource.sourceType,
        filterType,
        feedSource.author,
        feedSource.metricsDisplay,
        feedSource.isSelected,
    )

    /**
     * True if this topic has the same remote id and inclusivity
     * This allows us to add an id to the enabled and disabled columns simultaneously
     * (F1 In the inclusive list and F1 in the exclusive list)
     */
    override fun equals(other: Any?): Boolean =
        other is FilteredFeedSource
                && this.matchesRemoteId(other.remoteId)
                && this.filterType == other.filterType

    /**
     * Gives a slightly unique hashcode based on this object's properties
     * Two objects with identical properties will have identical hashcodes
     */
    override fun hashCode(): Int = withAuthPrefix(remoteId).hashCode() + this.filterType.hashCode()
}
