/*
 * Drives the magazine editor screen hosted by ComposeBridgeActivity against the local flap server,
 * checking that a saved title reaches the server, the synced section list and the activity result.
 * The save helper waits for the form, replaces the first text field, clicks save and waits until
 * the activity finishes, then returns the id from the result. The first test creates a magazine
 * from home and then retitles it through the edit intent. The second test checks that typed but
 * unsaved text survives the activity being recreated.
 */
package com.flipboard.composeBridge

import android.app.Activity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import flapserver.FlapServerRule
import flipboard.io.SectionSync
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.idleUntil
import ui.createmagazine.CreateMagazinePresenter

@RunWith(RobolectricTestRunner::class)
class MagazineEditorTest {
    private val flap = FlapServerRule()
    private val compose = createEmptyComposeRule()

    /**
     * flap is the outer rule, so its server URL is written before the compose rule starts and the
     * server is stopped only after the compose rule ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(flap).around(compose)

    /** Types [title] over the magazine's title and saves; gives the id the editor answers with. */
    private fun save(scenario: ActivityScenario<ComposeBridgeActivity>, title: String): String {
        // "Private" appearing is taken as the sign that the form has composed; the fields are
        // looked up only after that.
        compose.waitForText("Private")
        // The first node with a set-text action is taken as the title field. Clearing it first
        // keeps the new title from being appended to the old one.
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(title)
        // Index 1 among the clickable nodes that match this filter is taken as the save control,
        // so adding or reordering such nodes changes which one is clicked.
        compose.onAllNodes(hasContentDescription("") and hasClickAction())[1].performClick()
        compose.waitUntilFinished(scenario)
        // A save that does not end with RESULT_OK fails here, before the id extra is read.
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        // If the "magazine_id" extra is missing, !! throws and fails the test.
        return scenario.result.resultData.getStringExtra("magazine_id")!!
    }

    @Test
    fun magazineIsMadeForHomeThenRetitled() {
        // opened as home's edit menu opens it, once home has loaded its pages
        val id = launchSignedIn {
            // Blocks until the sections have loaded, so home's list exists before the editor opens
            // in create mode with the arguments the home edit menu passes.
            SectionSync.loadSections().blockingFirst()
            CreateMagazinePresenter.createIntent(ApplicationProvider.getApplicationContext(), true, "home_carousel", null)
        }.use { save(it, "Space") }
        // trim removes surrounding quotes from the string form of each JSON field, so the plain id
        // and title can be compared.
        assertEquals("Space", flap.server.magazines().single { it["remoteid"].toString().trim('"') == id }["title"].toString().trim('"'))
        // Reloading the sections checks that the new magazine also appears in the synced list
        // under its title, matched by remote id.
        assertEquals("Space", SectionSync.loadSections().blockingFirst().sections.single { it.getRemoteId() == id }.title)

        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val user = FlipboardManager.instance.user
        // getMagazine must already know the new id at this point, or !! throws.
        val edit = CreateMagazinePresenter.createEditIntent(context, user.getSectionById(id, "magazine", "Space", "flipboard", null, false),
            user.getMagazine(id)!!, UsageEvent.MethodEventData.magazine_view, "test")
        // NEW_TASK is needed because the intent is built on the application context, which is how
        // launchSignedIn launches too.
        ActivityScenario.launchActivityForResult<ComposeBridgeActivity>(edit.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)).use { save(it, "Space News") }
        assertEquals("Space News", flap.server.magazines().single { it["remoteid"].toString().trim('"') == id }["title"].toString().trim('"'))
        // home's page is named as the magazine now is
        assertEquals("Space News", SectionSync.loadSections().blockingFirst().sections.single { it.getRemoteId() == id }.title)
    }

    @Test
    fun editedTitleSurvivesRecreatingTheEditor() {
        launchSignedIn {
            val user = FlipboardManager.instance.user
            user.refreshMagazines()
            // refreshMagazines does not block here, so the loop idles until "magazine/2" is known
            // before the edit intent is built.
            idleUntil { user.getMagazine("magazine/2") != null }
            CreateMagazinePresenter.createEditIntent(ApplicationProvider.getApplicationContext(), user.getSectionById("magazine/2", "magazine", "Gadgets", "flipboard", null, false),
                user.getMagazine("magazine/2")!!, UsageEvent.MethodEventData.magazine_view, "test")
        }.use { scenario ->
            compose.waitForText("Gadgets")
            compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("Tiny Machines")
            // recreate destroys and rebuilds the activity; the field must then hold the typed
            // "Tiny Machines" and not the stored "Gadgets".
            scenario.recreate()
            // The form is composed anew after recreation, so the test waits for it again before
            // reading the field.
            compose.waitForText("Private")
            compose.onAllNodes(hasSetTextAction())[0].assert(hasText("Tiny Machines"))
        }
    }
}
