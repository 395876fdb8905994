/*
 * Builds candidate feed sources for custom feed selection from Flipboard network searches and from
 * the user's followed sections. getRemoteFeedSources runs every fetcher from createFetchers
 * concurrently on the IO dispatcher and merges their results. Each network call maps a
 * NetworkError to a GenericError failure and maps a success into FeedSource lists.
 * getVisibleSources makes no network call.
 */
package com.flipboard.customFeed

import mention.ServiceType
import com.flipboard.networking.NetworkResult
import com.flipboard.networking.flap.FlapService
import com.flipboard.repository.RepositoryError
import com.flipboard.repository.RepositoryResult
import com.flipboard.repository.RepositoryResult.RepositoryFailure
import com.flipboard.repository.RepositoryResult.RepositorySuccess
import flipboard.service.User
import flipboard.service.Section
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/** Abstraction over network calls for custom feed source selection. */
class SourcesRepository(private val flapService: FlapService) {
    /**
     * The order of this list sets the order of groups returned by getRemoteFeedSources.
     */
    private fun createFetchers(): List<suspend (remoteId: String) -> RepositoryResult<FeedSourceGroups>> {
        return listOf(
            ::getFlipboardFeedSources,
            ::getFlipboardFeedSourcesAllSections,
        )
    }

    private suspend fun getFlipboardFeedSources(remoteId: String): RepositoryResult<FeedSourceGroups> =
        withContext(Dispatchers.IO) {
            when (val result = flapService.searchCategories(remoteId, 50)) {
                is NetworkResult.NetworkSuccess -> {
                    // A null category list or null per-category item list counts as empty, so an
                    // empty search yields a success with all lists empty.
                    val searchResultItems = result.data.categories
                        .orEmpty()
                        .flatMap { it.searchResultItems.orEmpty() }
                    // Drops Unknown types and buckets the rest by type; for items typed Topic,
                    // Topic, Magazine this gives two topicSources, one magazineSources and empty
                    // profile and RSS lists.
                    val groupedResults =
                        searchResultItems.map { it.toSearchSource() }.filter { it.sourceType != FeedSourceType.Unknown }
                            .groupBy { it.sourceType }
                    RepositorySuccess(
                        FeedSourceGroups(
                            serviceId = ServiceType.flipboard,
                            topicSources = groupedResults[FeedSourceType.Topic].orEmpty(),
                            magazineSources = groupedResults[FeedSourceType.Magazine].orEmpty(),
                            profileSources = groupedResults[FeedSourceType.Profile].orEmpty(),
                            rssFeedSources = groupedResults[FeedSourceType.RssFeed].orEmpty(),
                        )
                    )
                }
                is NetworkResult.NetworkError -> RepositoryFailure(RepositoryError.GenericError())
            }
        }

    private suspend fun getFlipboardFeedSourcesAllSections(remoteId: String): RepositoryResult<FeedSourceGroups> =
        withContext(Dispatchers.IO) {
            // Uses the stream search rather than categories and keeps only RSS feed items, so the
            // grouping below has at most one key.
            when (val result = flapService.searchItems(remoteId, 200)) {
                is NetworkResult.NetworkSuccess -> {
                    val allSearchResultItems =
                        result.data.stream
                            .orEmpty()
                            .map { it.toSearchSource() }
                            .filter { it.sourceType == FeedSourceType.RssFeed }
                            .groupBy { it.sourceType }
                    // Only rssFeedSources is passed; the other lists take FeedSourceGroups'
                    // constructor defaults.
                    RepositorySuccess(
                        FeedSourceGroups(
                            serviceId = ServiceType.flipboard,
                            rssFeedSources = allSearchResultItems[FeedSourceType.RssFeed].orEmpty(),
                        )
                    )
                }

                is NetworkResult.NetworkError -> RepositoryFailure(RepositoryError.GenericError())
            }
        }

    /**
     * The sections the user follows; shouldHide removes some, and by default it removes none.
     */
    fun getVisibleSources(
        user: User,
        shouldHide: Section.() -> Boolean = { false },
    ): List<FeedSource> =
        user.getSections()
            .filter { !shouldHide(it) }
            .map { it.toSectionSource() }

    /** Fetch content filters per topic */
    suspend fun getRecommendedFilterSources(
        filterType: FilterType,
        categoryIds: List<String>,
    ): RepositoryResult<List<FilteredFeedSource>> =
        withContext(Dispatchers.IO) {
            // Every result is tagged with the caller's filterType and the Topic source type; a
            // null results list yields an empty success.
            when (val result = flapService.recommendedFilters(categoryIds)) {
                is NetworkResult.NetworkSuccess -> {
                    RepositorySuccess(
                        result.data.results
                            .orEmpty()
                            .map { it.toRecommendedFilterSource(filterType, FeedSourceType.Topic) })
                }

                is NetworkResult.NetworkError -> {
                    RepositoryFailure(RepositoryError.GenericError())
                }
            }
        }

    suspend fun getRemoteFeedSources(remoteId: String): RepositoryResult<List<FeedSourceGroups>> =
        withContext(Dispatchers.IO) {
            // Each fetcher runs as an async child of the withContext scope, and awaitAll returns
            // results in fetcher order; an exception thrown by one fetcher fails awaitAll and
            // cancels the other fetcher.
            val feedSourceGroups = awaitAll(
                *createFetchers()
                    .map { fetcher -> async { fetcher(remoteId) } }
                    .toTypedArray()
            )
            // Fails only when every fetcher failed; with one failure and one success, the result
            // is a success holding just the one group.
            if (feedSourceGroups.all { it is RepositoryFailure<*> }) {
                RepositoryFailure(RepositoryError.GenericError())
            } else {
                // Failed fetches are dropped silently, so the list can be shorter than the fetcher
                // list.
                RepositorySuccess(feedSourceGroups.mapNotNull { (it as? RepositorySuccess)?.data })
            }
        }

}
