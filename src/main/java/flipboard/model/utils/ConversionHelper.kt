package flipboard.model.utils

import flipboard.model.FeedSectionLink
import flipboard.service.Section

object ConversionHelper {
    /** A link to [section], as an item of type "section" carries it. */
    fun sectionToFeedSectionLink(section: Section, feedType: String?): FeedSectionLink = FeedSectionLink().apply {
        remoteid = section.sectionId
        title = section.title
        imageURL = section.imageUrl
        this.feedType = feedType
    }
}
