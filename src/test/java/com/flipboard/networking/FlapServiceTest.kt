/*
 * Calls FlapService directly against the flap server that FlapServerRule starts for each test. The
 * first test creates a board and reads back its title, description, ranking, filter and subsection
 * titles. The second test shows that updates are versioned. After one successful update, a second
 * update that carries the creation version again gets HTTP 409, and the stored board keeps the
 * first update's title.
 */
package com.flipboard.networking

import com.flipboard.networking.NetworkResult.NetworkError
import com.flipboard.networking.NetworkResult.NetworkSuccess
import com.flipboard.networking.flap.FlapService
import flapserver.FlapServerRule
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class FlapServiceTest {
    @get:Rule
    val flap = FlapServerRule()

    @Test
    fun createdBoardIsReadBack() = runBlocking {
        val service = FlapService()
        val filter = buildJsonObject { put("type", JsonPrimitive("AND")) }
        // The cast fails the test if createBoard returns a NetworkError.
        val created = service.createBoard("Space", "Rockets", "view_time", listOf("topic/science"), filter) as NetworkSuccess

        val board = (service.getBoard(created.data.results.first().remoteid) as NetworkSuccess).data.results.single()
        assertEquals("Space", board.title)
        assertEquals("Rockets", board.description)
        assertEquals("view_time", board.ranking)
        assertEquals("AND", board.filter?.type)
        // The subsection title comes from the server: "topic/science" is read back as "Science".
        assertEquals(listOf("Science"), board.subsections.map { it.title })
    }

    @Test
    fun updateWithAStaleVersionIsAFailure() = runBlocking {
        val service = FlapService()
        val board = (service.createBoard("Space", null, null, listOf("topic/science"), null) as NetworkSuccess).data.results.first()
        // The lists here swap science for technology, as the subsections read back below show.
        val updated = service.updateBoard(board.remoteid, board.version!!, "Planets", null, listOf("topic/technology"), listOf("topic/science"), null, null)
        assertEquals(listOf("topic/technology"), (updated as NetworkSuccess).data.results.first().subsections.map { it.remoteid })

        // The creation version was already used by the successful update, so this request is
        // stale.
        val stale = service.updateBoard(board.remoteid, board.version!!, "Moons", null, null, null, null, null)
        assertEquals(409, ((stale as NetworkError).error as HttpException).code())
        // The title stays as the first update set it.
        assertEquals(listOf("Planets"), (service.getBoard(board.remoteid) as NetworkSuccess).data.results.map { it.title })
    }
}
