/*
 * Compose UI checks of building a custom feed from sources with an exclude filter, and of tuning
 * it from one of its items. The rules are chained so the fake server surrounds the compose rule.
 * Each flow runs inside launchSignedIn, waits for screens by their text and ends when the activity
 * finishes. Results are then read as JSON from the boards stored by the fake server, where
 * excluded() pulls out the remote ids of the filter's NONE expression.
 */
package com.flipboard.composeBridge

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.flipboard.customFeed.CustomFeedPresenter
import com.flipboard.customFeed.CustomFeedTuningPresenter
import com.flipboard.networking.NetworkResult.NetworkSuccess
import com.flipboard.networking.flap.FlapService
import flapserver.FlapServerRule
import flipboard.io.SectionSync
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.idleUntilValue

@RunWith(RobolectricTestRunner::class)
class CustomFeedTest {
    private val flap = FlapServerRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(flap).around(compose)

    private fun search(text: String) {
        // Clearing first makes each search replace the earlier query instead of appending to it.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(text)
    }

    private fun pick(title: String) {
        // Search results arrive asynchronously, so the title is awaited before it is clicked.
        compose.waitForText(title)
        compose.onNodeWithText(title).performClick()
    }

    /** The exclude filter of the board: the remote ids it leaves out. */
    private fun excluded(board: kotlinx.serialization.json.JsonObject) = board["filter"]!!.jsonObject["expressions"]!!.jsonArray
        .single { it.jsonObject["function"]?.jsonPrimitive?.content == "NONE" }.jsonObject["arguments"]!!.jsonArray.map { it.jsonPrimitive.content }

    @Test
    fun feedIsBuiltFromTwoSourcesWithAnExcludeFilterThenTuned() {
        // opened as home's edit menu opens it, once home has loaded its pages
        launchSignedIn {
            // Home's sections are loaded before the editor opens, as they would be once home had
            // shown its pages.
            SectionSync.loadSections().blockingFirst()
            CustomFeedPresenter.buildIntent(ApplicationProvider.getApplicationContext(), null, "home_carousel")
        }.use { scenario ->
            compose.waitForText("Name your custom feed")
            // The flow names the feed, picks two sources, adds one profile to exclude, then saves
            // and finishes.
            compose.onNode(hasSetTextAction()).performTextInput("Space")
            compose.onNodeWithText("SET").performClick()
            compose.onNodeWithText("SELECT").performClick()
            search("Scie")
            pick("Science")
            search("Tech")
            pick("Technology")
            compose.onNodeWithText("Done").performClick()
            compose.onNodeWithText("APPLY").performClick()
            compose.onNodeWithText("Don't show me content with:").performClick()
            compose.onNodeWithText("ADD").performClick()
            search("Ada")
            pick("Ada Lovelace")
            compose.onNodeWithText("Done").performClick()
            compose.onNodeWithText("Save").performClick()
            compose.onNodeWithText("Finish").performClick()
            compose.waitUntilFinished(scenario)
        }
        val board = flap.server.allBoards().single { it["title"]?.jsonPrimitive?.content == "Space" }
        // Only subsections without a linkType count as sources, so entries of other link types are
        // left out of the comparison.
        assertEquals(setOf("topic/science", "topic/technology"), board["subsections"]!!.jsonArray
            .filter { it.jsonObject["linkType"] == null }.map { it.jsonObject["remoteid"]!!.jsonPrimitive.content }.toSet())
        assertEquals(listOf("profile/ada"), excluded(board))

        val boardId = board["remoteid"]!!.jsonPrimitive.content
        // the new board is on home
        assertEquals("Space", idleUntilValue { SectionSync.loadSections().blockingFirst().sections.firstOrNull { it.getRemoteId() == boardId } }.title)

        // tuning from an item of the feed: its topic is left out too
        launchSignedIn {
            val section = FlipboardManager.instance.user.getSectionById(boardId, "board", "Space", "flipboard", null, false)
            val item = FeedItem().apply { id = "c1"; type = "post"; relatedTopics = listOf(FeedSectionLink().apply { remoteid = "topic/science"; title = "Science" }) }
            section.addItems(listOf(item))
            CustomFeedTuningPresenter.createIntent(ApplicationProvider.getApplicationContext(), item, section, "test")
        }.use { scenario ->
            pick("SCIENCE")
            compose.onNodeWithText("Update").performClick()
            compose.waitUntilFinished(scenario)
        }
        assertEquals(listOf("profile/ada", "topic/science"), excluded(flap.server.allBoards().single { it["remoteid"]!!.jsonPrimitive.content == boardId }))
    }

    @Test
    fun uncheckingAnExcludedTopicWhenTuningTakesItOutOfTheBoardsFilter() {
        val filter = Json.parseToJsonElement("""{"type":"AND","expressions":[{"type":"sections","function":"NONE","arguments":["topic/science"]}]}""")
        // The board is created directly through FlapService with Science already excluded, so
        // tuning starts with that topic checked; the cast fails the test unless the call
        // succeeded.
        val boardId = (runBlocking { FlapService().createBoard("Space", null, null, listOf("topic/technology"), filter) } as NetworkSuccess).data.results.first().remoteid
        launchSignedIn {
            val section = FlipboardManager.instance.user.getSectionById(boardId, "board", "Space", "flipboard", null, false)
            val item = FeedItem().apply { id = "c1"; type = "post"; relatedTopics = listOf(FeedSectionLink().apply { remoteid = "topic/science"; title = "Science" }) }
            section.addItems(listOf(item))
            CustomFeedTuningPresenter.createIntent(ApplicationProvider.getApplicationContext(), item, section, "test")
        }.use { scenario ->
            pick("SCIENCE") // checked, as the board leaves it out: this unchecks it
            compose.onNodeWithText("Update").performClick()
            compose.waitUntilFinished(scenario)
        }
        // Unchecking the only excluded id leaves the NONE expression in place with an empty
        // argument list, since excluded() still finds exactly one such expression.
        assertEquals(emptyList<String>(), excluded(flap.server.allBoards().single { it["remoteid"]!!.jsonPrimitive.content == boardId }))
    }
}
