/*
 * Holds a ServiceType and four FeedSource lists, named for topics, magazines, profiles and RSS
 * feeds, each defaulting to empty.
 */
package com.flipboard.customFeed

import mention.ServiceType

class FeedSourceGroups(
    private val serviceId: ServiceType,
    val topicSources: List<FeedSource> = emptyList(),
    val magazineSources: List<FeedSource> = emptyList(),
    val profileSources: List<FeedSource> = emptyList(),
    val rssFeedSources: List<FeedSource> = emptyList()
)
