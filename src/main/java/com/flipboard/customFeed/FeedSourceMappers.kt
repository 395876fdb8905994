/*
 * Turns search results, sections, recommended filter items and filter responses into FeedSource
 * and FilteredFeedSource values. The public extension functions hand their work to private
 * builders. The filter path matches each expression argument, by remote id, against the given
 * subsection list. It then wraps each match with an inclusive or exclusive filter type. Titles are
 * passed through SectionLinkText.format, and fixed fallback strings are used when a title is
 * absent.
 */
package com.flipboard.customFeed

import com.flipboard.networking.flap.data.FilterResponse
import com.flipboard.networking.flap.data.RecommendedFilterItem
import com.flipboard.networking.flap.data.SearchItemResult
import com.flipboard.networking.flap.data.SectionResult
import com.flipboard.networking.flap.data.SubSectionResult
import flipboard.service.Section
import imaging.ImageConverter
import torrilia.SectionLinkText

fun SearchItemResult.toSearchSource(): FeedSource = buildSearchSource(this)

fun Section.toSectionSource(): FeedSource = buildSectionSource(this)

fun RecommendedFilterItem.toRecommendedFilterSource(
    filterType: FilterType,
    sourceType: FeedSourceType
): FilteredFeedSource {
    return buildRecommendedFilterSource(this, filterType, sourceType)
}

/**
 * The result keeps the order of the expressions, and within each expression the order of its
 * arguments.
 */
fun FilterResponse.toFilterSources(
    sectionLookup: List<SubSectionResult>
): List<FilteredFeedSource> {
    // When subsections share a remoteid, associateBy keeps the last one.
    val lookup = sectionLookup.associateBy { it.remoteid }
    val sources = mutableListOf<FilteredFeedSource>()

    // Only a top-level "AND" response produces sources; any other type, null included, gives an
    // empty list.
    if (this.type != "AND") return sources.toList()

    // For example, ANY with arguments [a, b], where only a is in the lookup, adds one Inclusive
    // source; expressions with any other function add nothing.
    this.expressions?.forEach { expr ->
        val filterType = when (expr.function) {
            "ANY" -> FilterType.Inclusive
            "NONE" -> FilterType.Exclusive
            else -> null
        }
        // Arguments that are missing from the lookup, or whose subsection maps to null, are
        // dropped silently.
        filterType?.let { type ->
            val feedSources = expr.arguments?.mapNotNull { remoteId ->
                lookup[remoteId]?.toSubSectionSource()?.let { source ->
                    FilteredFeedSource(type, source)
                }
            } ?: emptyList()
            sources.addAll(feedSources)
        }
    }
    return sources.toList()
}

fun SectionResult.toSectionFilterSources(): List<FilteredFeedSource> {
    // A section with no filter yields an empty list rather than null.
    return this.filter?.toFilterSources(this.subsections) ?: emptyList()
}

private fun buildSearchSource(result: SearchItemResult): FeedSource {
    // Magazines show their metrics, profiles and feeds show their description, and every other
    // type gets no supporting text.
    val supportingText = when (result.feedType) {
        SearchItemResult.magazineType -> result.metricsDisplay
        SearchItemResult.profileType -> result.description
        SearchItemResult.feedTypeFeed -> result.description
        else -> null
    }
    return FeedSource(
        remoteId = result.remoteid ?: "Bad RemoteID",
        title = result.title?.let { SectionLinkText.format(it).toString() } ?: "Bad Title",
        imageUrl = result.imageURL,
        sourceType = FeedSourceType.parseSourceType(result.feedType, result.remoteid),
        author = result.getAuthorName(),
        metricsDisplay = supportingText
    )
}

/**
 * Sources start selected unless the caller passes false.
 */
internal fun SubSectionResult.toSubSectionSource(initiallySelected: Boolean = true): FeedSource? {
    val sourceType = FeedSourceType.parseSourceType(this.feedType, this.remoteid)
    // An unrecognised type is kept only when the service is "flan"; in that case it is recast as
    // an RSS feed.
    if (sourceType == FeedSourceType.Unknown) {
        // Unknown types coming from the "flan" service are treated as RSS feeds
        return if (this.service == "flan") {
            FeedSource(
                remoteId = this.remoteid,
                title = this.title?.let { SectionLinkText.format(it).toString() } ?: "",
                imageUrl = this.image?.let { ImageConverter.toValidImage(it)?.largestUrl },
                sourceType = FeedSourceType.RssFeed,
                selected = initiallySelected
            )
        } else null
    }

    // Domain titles have their "S:" prefix stripped
    val title = if (sourceType == FeedSourceType.Domain) {
        // For example, "S:example.com" becomes "example.com"; titles without the prefix are left
        // unchanged.
        this.title?.removePrefix("S:") ?: ""
    } else this.title ?: ""

    return FeedSource(
        remoteId = this.remoteid,
        title = SectionLinkText.format(title).toString(),
        imageUrl = this.image?.let { ImageConverter.toValidImage(it)?.largestUrl },
        sourceType = sourceType,
        selected = initiallySelected
    )
}

/**
 * The title falls back to "Unknown", and the image comes straight from the section without
 * conversion.
 */
private fun buildSectionSource(section: Section): FeedSource {
    val heroImage = section.imageUrl

    return FeedSource(
        remoteId = section.getRemoteId(),
        title = section.title?.let { SectionLinkText.format(it).toString() } ?: "Unknown",
        imageUrl = heroImage,
        sourceType = FeedSourceType.parseSourceType(section.feedType, section.getRemoteId())
    )
}

private fun buildRecommendedFilterSource(
    item: RecommendedFilterItem,
    filterType: FilterType,
    sourceType: FeedSourceType
): FilteredFeedSource {
    // Recommended filter sources never carry an image, and a missing section id becomes an empty
    // string.
    val source = FeedSource(
        remoteId = item.section ?: "",
        title = item.title?.let { SectionLinkText.format(it).toString() } ?: "",
        imageUrl = null,
        sourceType = sourceType
    )
    return FilteredFeedSource(filterType, source)
}
