/*
 * Tests TorriLiaManager showing messages that the flap server lists for the user. A slide-up
 * message shows as a bottom sheet, drops out of the server's list once shown, and on accept emits
 * a seen id and logs an "exit" usage event with target "accept". A full-screen message starts
 * EduFullScreenActivity, steps through its pages, and on the last page calls onAccepted and stores
 * two seen pages.
 */
package torrilia

import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import flapserver.FlapServerRule
import flipboard.activities.EduFullScreenActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class TorriLiaManagerTest {
    class Screen : FlipboardActivity()

    @get:Rule
    val flap = FlapServerRule()

    /**
     * Ids of the messages the server still lists for the user, leaving out null ids.
     */
    private fun listed() = FlipboardManager.instance.flapClient.getFlapService().proxyGetEduUsers().blockingFirst().results.mapNotNull { it.id }

    @Test
    fun messageShowsOnceAsItsDisplayTypeSaysAndIsMarkedSeen() {
        val activity = Robolectric.buildActivity(Screen::class.java).setup().get()
        assertTrue("welcome" in listed())
        // Subscribed before the sheet is accepted so the id it emits is recorded.
        val seen = TorriLiaManager.seenIdSubject.observable.test()

        TorriLiaManager.showCommById(activity, "welcome")
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertEquals("Welcome", sheet.findViewById<TextView>(R.id.slide_up_sheet_title)!!.text.toString())
        // Marking the message seen reaches the server asynchronously.
        idleUntil { "welcome" !in listed() }
        assertFalse("welcome" in listed())

        sheet.findViewById<Button>(R.id.slide_up_sheet_accept)!!.performClick()
        // The emitted id, "personalize_for_you", differs from the id "welcome" that was shown.
        seen.assertValue("personalize_for_you")
        assertFalse(sheet.isShowing)
        // The usage event is posted asynchronously; the next line checks that the same event also
        // names the accept target.
        idleUntil { flap.server.usageEvents.any { it.contains("\"event_action\":\"exit\"") } }
        assertTrue(flap.server.usageEvents.any { it.contains("\"event_action\":\"exit\"") && it.contains("\"target_id\":\"accept\"") })
    }

    @Test
    fun fullScreenMessageOpensItsPagesAndIsAcceptedOnTheLast() {
        val activity = Robolectric.buildActivity(Screen::class.java).setup().get()
        var accepted = false
        TorriLiaManager.showCommById(activity, "launch_group_magazines", onAccepted = { _, _ -> accepted = true })
        // A full-screen message starts an activity instead of a dialog, so the test waits for the
        // start.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // Built from the started intent so the activity gets the message's extras.
        val edu = Robolectric.buildActivity(EduFullScreenActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("Group magazines", edu.findViewById<TextView>(R.id.edu_title).text.toString())
        edu.findViewById<Button>(R.id.edu_primary_button).performClick()
        // The first primary click moves to page two, whose button reads "Got it".
        assertEquals("Invite contributors", edu.findViewById<TextView>(R.id.edu_title).text.toString())
        assertEquals("Got it", edu.findViewById<Button>(R.id.edu_primary_button).text.toString())
        edu.findViewById<Button>(R.id.edu_primary_button).performClick()
        assertTrue(accepted)
        assertTrue(edu.isFinishing)
        assertEquals(2, TorriLiaStore.getSeenPages("launch_group_magazines"))
    }
}
