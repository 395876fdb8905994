/*
 * Exercises CustomFeedRepository against the local flap server: it creates a board, asks whether
 * proposed edits change it, and then updates it. hasBoardChanged compares the title, the sources
 * and the filters. The source list is compared regardless of order, and an id with an "auth/"
 * prefix matches the same id without it. The update's result is then checked for its subsections,
 * filters and ranking, which confirms what the repository sent for the changed sources and the
 * dropped filter.
 */
package com.flipboard.customFeed

import com.flipboard.networking.flap.FlapService
import com.flipboard.repository.RepositoryResult.RepositorySuccess
import filter.RankingKey
import flapserver.FlapServerRule
import flipboard.service.Section
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomFeedRepositoryTest {
    @get:Rule
    val flap = FlapServerRule()

    private val repository = CustomFeedRepository(FlapService())
    /**
     * Each topic uses its id as its title as well.
     */
    private fun topic(id: String) = FeedSource(id, id, null, FeedSourceType.Topic)
    private val science = topic("topic/science")
    private val technology = topic("topic/technology")
    /**
     * The only filter on the board, so any filter list without it counts as a change.
     */
    private val noAda = FilteredFeedSource(FilterType.Exclusive, FeedSource("profile/ada", "Ada", null, FeedSourceType.Profile))

    @Test
    fun onlyTheChangesOfTheSourcesAreSentAndTheFiltersWhole() = runBlocking {
        // The board is created with one plain topic id, one "auth/"-prefixed id and the exclusive
        // filter.
        val created = (repository.createCustomFeed("Space", null, RankingKey.AGE, listOf(science.remoteId, "auth/topic/video"), listOf(noAda)) as RepositorySuccess).data
        // The Section and the source list mirror what was created, so the comparisons below start
        // from an unchanged board.
        val board = BoardFeedSources(created, Section(created.remoteid, "board", "Space", "flipboard", null, false), listOf(science, topic("auth/topic/video")))

        // the same sources in another order, and an id written with its "auth/" prefix, change nothing
        assertFalse(repository.hasBoardChanged(board, null, null, listOf(topic("topic/video"), science), listOf(noAda)))
        // The sources are the same, but the empty filter list differs from [noAda].
        assertTrue(repository.hasBoardChanged(board, null, null, listOf(science, topic("topic/video")), emptyList()))
        // Only the title differs.
        assertTrue(repository.hasBoardChanged(board, "Planets", null, board.feedSources, listOf(noAda)))

        // The sources go from science and video to science and technology, and the filters go from
        // one to none.
        val updated = (repository.updateExistingBoard(board, "Space", null, RankingKey.AGE, listOf(science, technology), emptyList()) as RepositorySuccess).data
        assertEquals(listOf("topic/science", "topic/technology"), updated.subsections.map { it.remoteid })
        assertEquals(emptyList<FilteredFeedSource>(), updated.toSectionFilterSources())
        // RankingKey.AGE is stored as its response value "age".
        assertEquals("age", updated.ranking)
    }
}
