/*
 * Wraps the FlapService board calls that create, read and update a user's custom board, and turns
 * each network answer into a RepositoryResult. Create and update share one path: the filtered
 * sources become a FilterOperator, then a FilterResponse, then a JSON element sent with the
 * request. The first returned section is the success value. An update needs the loaded board as a
 * BoardFeedSources whose BoardResult has a non-null version, and it sends only the fields that
 * differ from that board. hasBoardChanged compares the same values without any network call.
 */
package com.flipboard.customFeed

import com.flipboard.networking.flap.data.BoardResult
import com.flipboard.networking.flap.data.FilterExpression
import com.flipboard.networking.flap.data.FilterOperator
import com.flipboard.networking.flap.data.FilterResponse
import com.flipboard.networking.flap.data.SectionResult
import filter.LogicOperator
import filter.MatchMode
import filter.RankingKey
import filter.SectionKind
import com.flipboard.networking.flap.FlapService
import flipboard.service.Section
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import com.flipboard.networking.NetworkResult.NetworkSuccess
import com.flipboard.repository.RepositoryError
import com.flipboard.repository.RepositoryResult
import com.flipboard.repository.RepositoryResult.RepositoryFailure
import com.flipboard.repository.RepositoryResult.RepositorySuccess

/**
 * Represents access to the custom board API endpoints
 */
class CustomFeedRepository(
    private val flapService: FlapService,
) {
    /**
     * Converts the filtered feed sources into an operator that matches any inclusive source and none of the exclusive ones
     */
    private fun List<FilteredFeedSource>.toFilterOperator(): FilterOperator {
        // Inclusive sources feed an ANY match over their remote ids. For example, A inclusive, B
        // exclusive and C inclusive give ANY [A, C] here and NONE [B] below.
        val aOperator = FilterExpression(
            function = MatchMode.ANY,
            type = SectionKind.SECTIONS,
            arguments = this
                .filter { it.filterType == FilterType.Inclusive }
                .map {
                    it.remoteId
                },
        )
        val bOperator = FilterExpression(
            function = MatchMode.NONE,
            type = SectionKind.SECTIONS,
            arguments = this
                .filter { it.filterType == FilterType.Exclusive }
                .map {
                    it.remoteId
                },
        )

        // Both expressions are always present and joined with AND, even when one side or the whole
        // input list is empty, which leaves that side's arguments as an empty list.
        return FilterOperator(
            type = LogicOperator.AND,
            expressions = listOf(aOperator, bOperator),
        )
    }

    /**
     * Creates a new board: remoteIds become its sections, while filters only shape the filter
     * argument.
     */
    suspend fun createCustomFeed(
        title: String,
        description: String?,
        ranking: RankingKey,
        remoteIds: List<String>,
        filters: List<FilteredFeedSource>,
    ): RepositoryResult<SectionResult> {
        val filterOperator: FilterOperator = filters.toFilterOperator()
        val filterResponse: FilterResponse = filterOperator.getFilterResponse()

        // Ranking is sent as its responseValue, the same form that hasBoardChanged and
        // updateExistingBoard compare against the stored board's ranking.
        val response = flapService.createBoard(
            title = title,
            description = description,
            ranking = ranking.responseValue,
            sections = remoteIds,
            filter = Json.encodeToJsonElement(FilterResponse.serializer(), filterResponse),
        )
        // Every non-success response, and an answer without the new board, becomes the same
        // GenericError, so the cause of the failure is not passed on.
        val board = (response as? NetworkSuccess)?.data?.results?.firstOrNull()
        return if (board != null) {
            RepositorySuccess(board)
        } else {
            RepositoryFailure(RepositoryError.GenericError())
        }
    }

    /**
     * Loads a section's board by its remote id on the IO dispatcher and returns the whole
     * BoardResult; any non-success answer becomes a GenericError.
     */
    suspend fun getExistingBoard(
        section: Section,
    ): RepositoryResult<BoardResult> = withContext(Dispatchers.IO) {
        val response = flapService.getBoard(id = section.getRemoteId())
        if (response is NetworkSuccess) {
            RepositorySuccess(response.data)
        } else {
            RepositoryFailure(RepositoryError.GenericError())
        }
    }

    /**
     * Reports whether any edit differs from the loaded board; a null title or ranking counts as
     * unchanged.
     */
    fun hasBoardChanged(
        existingBoardOriginal: BoardFeedSources,
        updatedTitle: String?,
        updatedRanking: RankingKey?,
        updatedFeedSources: List<FeedSource>,
        updatedFilterSources: List<FilteredFeedSource>,
    ): Boolean {
        // Check variables to see if there was a change or not
        val titleChanged = existingBoardOriginal.boardResult.title != updatedTitle && updatedTitle != null
        // A stored ranking equal to updatedRanking.responseValue gives false, as does a null
        // updatedRanking.
        val rankingChanged = existingBoardOriginal.boardResult.ranking != updatedRanking?.responseValue && updatedRanking != null
        // Lists count as changed when their sizes differ or an updated item is missing from the
        // original, checked with equals. Order does not matter, so [A, B] against [B, A] is
        // unchanged.
        val feedSourcesChanged = existingBoardOriginal.feedSources.size != updatedFeedSources.size ||
            !existingBoardOriginal.feedSources.containsAll(updatedFeedSources)
        // The stored filter is rebuilt from the board result so that it can be compared with the
        // updated filter sources in the same way.
        val existingFilterSources = existingBoardOriginal.boardResult.toSectionFilterSources()
        val filterSourcesChanged = existingFilterSources.size != updatedFilterSources.size ||
            !existingFilterSources.containsAll(updatedFilterSources)

        return titleChanged || rankingChanged || feedSourcesChanged || filterSourcesChanged
    }

    /**
     * Updates the board previously created by the user
     */
    suspend fun updateExistingBoard(
        existingBoardOriginal: BoardFeedSources,
        updatedTitle: String?,
        updatedDescription: String?,
        updatedRanking: RankingKey? = null,
        updatedFeedSources: List<FeedSource>,
        updatedFilterSources: List<FilteredFeedSource>,
    ): RepositoryResult<SectionResult> = withContext(Dispatchers.IO) {
        val existingBoardId = existingBoardOriginal.boardResult.remoteid
        // Without a version the board cannot be updated, so this returns a GenericError before any
        // request is made.
        val existingBoardVersion = existingBoardOriginal.boardResult.version ?: return@withContext RepositoryFailure(RepositoryError.GenericError())

        // Title and description are sent only when they differ from the board and are not blank;
        // otherwise null is passed in their place.
        val title = if (existingBoardOriginal.boardResult.title != updatedTitle && updatedTitle.isNullOrBlank().not()) {
            updatedTitle
        } else {
            null
        }
        val description = if ((existingBoardOriginal.boardResult.description != updatedDescription) && updatedDescription.isNullOrBlank().not()) {
            updatedDescription
        } else {
            null
        }
        // Ranking follows the same rule: it is null when unchanged or not given, and otherwise its
        // responseValue.
        val ranking = if (existingBoardOriginal.boardResult.ranking != updatedRanking?.responseValue && updatedRanking != null) {
            updatedRanking.responseValue
        } else {
            null
        }
        // Sections are sent as a delta. For example, original [A, B] and updated [B, C] give
        // additions [C] and deletions [A]; an empty side becomes null through ifEmpty.
        val additions = updatedFeedSources
            .filter { updatedSource ->
                !existingBoardOriginal.feedSources.contains(updatedSource)
            }.let { filteredUpdatedSources ->
                return@let filteredUpdatedSources.map { it.remoteId }.ifEmpty { null }
            }
        val deletions = existingBoardOriginal.feedSources
            .filter { existingSource ->
                updatedFeedSources.contains(existingSource).not()
            }.let { filteredUpdatedSources ->
                return@let filteredUpdatedSources.map { it.remoteId }.ifEmpty { null }
            }

        // Unlike sections, the filter is always rebuilt in full from updatedFilterSources and
        // sent, even when it is unchanged.
        val filterOperator: FilterOperator = updatedFilterSources.toFilterOperator()
        val filterResponse: FilterResponse = filterOperator.getFilterResponse()

        val response = flapService.updateBoard(
            id = existingBoardId,
            version = existingBoardVersion,
            title = title,
            description = description,
            addSections = additions,
            removeSections = deletions,
            ranking = ranking,
            filter = Json.encodeToJsonElement(FilterResponse.serializer(), filterResponse),
        )
        // As in createCustomFeed, the first section in the results is the success value, and
        // anything else becomes a GenericError.
        val board = (response as? NetworkSuccess)?.data?.results?.firstOrNull()
        if (board != null) {
            RepositorySuccess(board)
        } else {
            RepositoryFailure(RepositoryError.GenericError())
        }
    }
}
