/*
 * Compose UI checks of the comment sheet opened for a single post. One test posts a comment that
 * mentions a profile, and the other shows that text flagged as unfriendly posts only after the
 * warning is confirmed. The server rule is chained outside the compose rule, so the fake server is
 * up before any activity starts and stays up after it. openSheet signs in, adds one item to a
 * section and opens the sheet on its comments tab. Each step waits for text, because loading and
 * posting are asynchronous.
 */
package com.flipboard.composeBridge

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.flipboard.commentary.CommentaryPresenter
import commentary.CommentTab
import flapserver.FlapServerRule
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommentarySheetTest {
    private val flap = FlapServerRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(flap).around(compose)

    private fun openSheet(): ActivityScenario<ComposeBridgeActivity> = launchSignedIn {
        val section: Section = FlipboardManager.instance.user.getSectionById("topic/technology", "topic", "Technology", "flipboard", null, false)
        // socialActivityId matches the id later passed to comments(...), which reads what the fake
        // server stored for this item.
        val item = FeedItem().apply { id = "t1"; type = "post"; service = "flipboard"; socialActivityId = "oid-t1"; title = "Chips get smaller" }
        section.addItems(listOf(item))
        CommentaryPresenter.createIntent(ApplicationProvider.getApplicationContext(), item, section, CommentTab.COMMENTS, false, false, "test")
    }

    private fun waitFor(text: String) = compose.waitForText(text)

    private fun writeComment(text: String) {
        // Clicks the clickable node whose content description is empty, then types into the one
        // node that accepts text input.
        compose.onNode(hasContentDescription("") and hasClickAction()).performClick()
        compose.onNode(hasSetTextAction()).performTextInput(text)
    }


    @Test
    fun commentWithAMentionIsPostedIntoTheThread() {
        openSheet().use {
            waitFor("Be the first to comment")
            writeComment("Thanks @Ada")
            waitFor("Ada Lovelace")
            // Picking the suggestion expands @Ada to the full display name, both in the shown
            // comment and in the text sent. The section link's referringText records the mention
            // in its expanded form.
            compose.onNodeWithText("Ada Lovelace").performClick()
            compose.onNodeWithText("Post").performClick()
            waitFor("1 comment")
            compose.onNodeWithText("Thanks @Ada Lovelace", substring = true).assertExists()
            // The posted comment is attributed to the signed-in reader's display name.
            compose.onNodeWithText("Rea Der", substring = true).assertExists()
            val comment = flap.server.comments("oid-t1").single()
            assertEquals("Thanks @Ada Lovelace", comment["text"].toString().trim('"'))
            assert(comment["sectionLinks"].toString().contains("\"referringText\":\"@Ada Lovelace\""))
        }
    }

    @Test
    fun toxicCommentIsPostedOnlyAfterConfirming() {
        openSheet().use {
            waitFor("Be the first to comment")
            writeComment("what an idiot")
            compose.onNodeWithText("Post").performClick()
            waitFor("Keep it friendly")
            // Nothing reaches the server while the warning is shown; only the confirm button posts
            // the comment.
            assertEquals(0, flap.server.comments("oid-t1").size)
            compose.onNodeWithText("POST ANYWAY").performClick()
            waitFor("1 comment")
            assertEquals(1, flap.server.comments("oid-t1").size)
        }
    }
}
