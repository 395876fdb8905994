/*
 * Tests the comments screen end to end against the server that FlapServerRule runs. open() signs
 * in a fresh user and starts the activity for one feed item. type() inserts text at the input's
 * cursor, and send() taps the send button. The single test runs in a fixed order: a comment with a
 * picked mention, a reply to that comment, then a text that brings up a warning dialog. Each
 * step's assertions count the comments made by the steps before it.
 */
package flipboard.activities

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import flapserver.FlapServerRule
import flipboard.core.R
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.model.FeedItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.service.userSettings
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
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
class CommentsActivityTest {
    @get:Rule
    val flap = FlapServerRule()

    private fun open(): CommentsActivity {
        // Clears any user left from an earlier test before the uid and account are set, so the
        // activity starts in exactly this signed-in state.
        FlipboardManager.instance.resetUser()
        userSettings.edit().putString(User.UID_KEY, "1234").commit()
        FlipboardManager.instance.user.setAccount(Account("flipboard", "me@example.com"))
        val section = FlipboardManager.instance.user.getSectionById("topic/technology", "topic", "Technology", "flipboard", null, false)
        // socialActivityId must equal the "oid-t1" key that the assertions use to read the
        // server's stored comments for this item.
        val item = FeedItem().apply { id = "t1"; socialActivityId = "oid-t1"; title = "A new phone ships"; service = "flipboard" }
        val intent = CommentsActivity.createIntent(ApplicationProvider.getApplicationContext(), section, item, "feed", false)
        // setup() drives the activity through create, start, resume and visible, so its views can
        // be looked up as soon as this returns.
        return Robolectric.buildActivity(CommentsActivity::class.java, intent).setup().get()
    }

    /**
     * Inserts at the current selection instead of replacing the text, so typing acts on the cursor
     * position and any later text is added to what the input already holds.
     */
    private fun CommentsActivity.type(text: String) = findViewById<FLMentionEditText>(R.id.comments_input).apply {
        requestFocus()
        this.text!!.insert(selectionStart, text)
    }

    private fun CommentsActivity.send() = findViewById<View>(R.id.comments_input_fab).performClick()

    @Test
    fun commentWithAMentionThenAReplyArePostedAndAToxicTextIsWarned() {
        val activity = open()
        val comments = activity.findViewById<CommentsView>(R.id.comments_view_global)
        val input = activity.type("Hello @Ad")
        // The popup fills after the user search returns, so the main looper is idled until it
        // shows.
        idleUntil { input.mentionPopup.isShowing }
        input.mentionPopup.performItemClick(0)
        // The trailing space shows that the picked row replaced the partial "@Ad" and left the
        // cursor after a space.
        assertEquals("Hello @Ada Lovelace ", input.text.toString())
        activity.send()
        idleUntil { comments.comments.size == 1 }
        // The posted comment keeps no trailing space, unlike the input text asserted above.
        assertEquals("Hello @Ada Lovelace", comments.comments[0].text)
        // The server's stored comment must carry a mentions array whose first entry refers to the
        // picked profile, so the mention was sent as data and not only as text.
        assertTrue(flap.server.comments("oid-t1")[0]["mentions"]!!.jsonArray[0].jsonPrimitive.content.contains("profile/ada"))

        // a tap on the comment replies to it
        comments.findViewById<LinearLayout>(R.id.comments_list).getChildAt(0).performClick()
        activity.type("Thanks")
        activity.send()
        idleUntil { comments.comments.size == 2 }
        // The reply's parentCommentId must equal the first comment's id, which ties it to the
        // comment that was tapped.
        assertEquals(comments.comments[0].id, comments.comments[1].parentCommentId)

        // a toxic text is held back with the warning, and stays in the input to be edited
        activity.type("you idiot")
        activity.send()
        // The warning is an AlertDialog that may appear only after the check returns, so the test
        // waits until the latest dialog is one and is showing.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        // While the warning shows, the input still holds the held-back text.
        assertEquals("you idiot", input.text.toString())
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The pause gives work off the main thread time to finish before the main looper is
        // drained. The count below then checks that no third comment reached the server.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, flap.server.comments("oid-t1").size)
        assertEquals("you idiot", input.text.toString())
    }
}
