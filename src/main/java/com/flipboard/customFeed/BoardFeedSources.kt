/*
 * Holds a board's SectionResult and Section together with its list of FeedSource values.
 */
package com.flipboard.customFeed

import com.flipboard.networking.flap.data.SectionResult
import flipboard.service.Section

class BoardFeedSources(
    val boardResult: SectionResult,
    val section: Section,
    val feedSources: List<FeedSource>
)
