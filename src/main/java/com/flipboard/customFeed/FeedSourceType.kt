package com.flipboard.customFeed

/**
 * The navigation type of FeedSource
 *
 * values are added here as needed for user navigation
 * if support is added for a new source type - add it here
 */
enum class FeedSourceType {
    Unknown,
    Topic,
    Domain,
    Magazine,
    Profile,
    RssFeed,
    Source;

    companion object {
        /**
         * Only these exact lowercase strings match. Null or any other string gives Unknown, as
         * does a "feed" id that isn't RSS; "topic" ids may resolve to Domain.
         */
        fun parseSourceType(string: String?, id: String?): FeedSourceType {
            return when (string) {
                "topic" ->
                    if (FeedSource.isTopicId(id)) Domain else Topic

                "magazine" -> Magazine
                "profile" -> Profile
                "feed" ->
                    if (FeedSource.isRssId(id)) RssFeed else Unknown
                "source" -> Source
                else ->
                    Unknown
            }
        }
    }
}
