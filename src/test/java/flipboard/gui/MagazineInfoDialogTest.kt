/*
 * Drives the magazine info sheet inside SectionActivity against the local flap server. It checks
 * that cancelling a contributor removal leaves the server's contributor list unchanged, and that
 * confirming it empties the list. The contributors helper reads the list straight from the server
 * through the app's flap service, so the assertions see server state rather than what the sheet
 * shows. The sheet must be opened from the toolbar's first menu item, and the manage action must
 * be pressed, before any removal prompt can appear.
 */
package flipboard.gui

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.flipboard.composeBridge.waitForText
import flapserver.FlapServerRule
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.signInSeedReader

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class MagazineInfoDialogTest {
    private val flap = FlapServerRule()
    private val compose = createEmptyComposeRule()

    /**
     * The chain starts the flap server before the compose rule attaches and tears it down after,
     * so the server outlives every UI step.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(flap).around(compose)

    /**
     * blockingFirst makes the call synchronous. The server's list leaves out the owner: the sheet
     * shows two names while the first assertion expects one.
     */
    private fun contributors() = FlipboardManager.instance.flapClient.getFlapService().getMagazineContributors("magazine/1").blockingFirst().contributors.map { it.authorDisplayName }

    private fun removeBoReed(button: String) {
        // onLast takes the final match when several clickable nodes carry the same description.
        compose.onAllNodes(hasContentDescription("") and hasClickAction()).onLast().performClick()
        // The prompt must be on screen before the button is looked up, otherwise onNodeWithText
        // finds no node.
        compose.waitForText("Remove Bo Reed from the contributors?")
        compose.onNodeWithText(button).performClick()
    }

    @Test
    fun ownerRemovesAContributorAfterTakingTheFirstRemovalBack() {
        signInSeedReader()
        val intent = SectionActivity.createIntent(ApplicationProvider.getApplicationContext(), "magazine/1", "magazine", "Weekend Reads", "flipboard", null, "test")
        // Starting an activity from the application context rather than an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        ActivityScenario.launch<SectionActivity>(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use { scenario ->
            scenario.onActivity { it.getFLToolbar().menu.run { performIdentifierAction(getItem(0).itemId, 0) } }
            compose.waitForText("Manage contributors")
            // the sheet comes back with its magazine when the screen is made again
            scenario.recreate()
            compose.waitForText("Rea Der (you), Bo Reed")
            compose.onNodeWithText("Manage contributors").performClick()
            removeBoReed("CANCEL")
            // Waits up to ten seconds for the prompt to close before reading the server, so the
            // cancel has been fully handled.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Remove Bo Reed", substring = true)).fetchSemanticsNodes().isEmpty() }
            assertEquals(listOf("Bo Reed"), contributors())
            removeBoReed("REMOVE")
            // The row is gone only once no node mentions the name at all.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Bo Reed", substring = true)).fetchSemanticsNodes().isEmpty() }
            assertEquals(emptyList<String>(), contributors())
        }
    }
}
