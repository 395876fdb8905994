/*
 * Runs the change-email and update-password pages of GenericActivity against the local flap
 * server. Before each test, a user is signed in and that user's password is saved in
 * CredentialStore. Each test fills the page's fields, clicks its button and idles the main looper
 * until a toast with the server's refusal appears or the activity finishes. Successful changes are
 * checked in the user's account and in CredentialStore, which must then hold the new email or the
 * new password.
 */
package flipboard.activities

import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import flapserver.FlapServerRule
import flipboard.app.FlipboardApplication
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import signin.CredentialStore
import testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class AccountEditTest {
    private val app = ApplicationProvider.getApplicationContext<FlipboardApplication>()

    @get:Rule
    val flap = FlapServerRule()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads the text of the latest toast's view through R.id.text; the result is null until such a
     * toast has been shown.
     */
    private fun toastText() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.text)?.text?.toString()

    @Before
    fun signIn() {
        // blockingFirst waits for the login response, so the user is signed in before each test
        // opens a page.
        val info = FlipboardManager.instance.flapClient.getFlapService().login("reader", "readersecret", null).blockingFirst()
        FlipboardManager.instance.signIn(info, false)
        // Saving the credential up front lets the tests check that it is rewritten after a change.
        CredentialStore.save(app, "reader@flipboard.example", "readersecret")
    }

    /**
     * setup() runs create, start and resume, so the page's views exist before the test reads them.
     */
    private fun open(pageKey: String): GenericActivity =
        Robolectric.buildActivity(GenericActivity::class.java, GenericActivity.createIntent(app, pageKey, "settings")).setup().get()

    @Test
    fun changeEmailRefusesATakenOneAndKeepsTheNewOneWithTheSavedCredential() {
        val activity = open("change_email")
        assertEquals("Change email", activity.flToolbar.title)
        assertEquals("reader@flipboard.example", activity.findViewById<TextView>(R.id.change_email_current).text.toString())
        val button = activity.findViewById<TextView>(R.id.change_email_button)
        activity.findViewById<TextView>(R.id.change_email_password).text = "readersecret"
        activity.findViewById<TextView>(R.id.change_email_new).text = "not an email"
        // A malformed new address keeps the button disabled, even though the password is filled
        // in.
        assertFalse(button.isEnabled)

        // The address is well formed but already belongs to an account, so the server refuses it
        // and the activity stays open.
        activity.findViewById<TextView>(R.id.change_email_new).text = "writer@flipboard.example"
        button.performClick()
        // idleUntil runs the main looper until the refusal toast appears.
        idleUntil { toastText() != null }
        assertEquals("An account already uses this email address", toastText())
        assertFalse(activity.isFinishing)

        // The server accepts this address, and the page finishing is the sign that the change
        // succeeded.
        activity.findViewById<TextView>(R.id.change_email_new).text = "rea.der@flipboard.example"
        button.performClick()
        idleUntil { activity.isFinishing }
        assertEquals("rea.der@flipboard.example", FlipboardManager.instance.user.getAccount("flipboard")!!.email)
        // CredentialStore now pairs the new email with the unchanged password.
        assertEquals("rea.der@flipboard.example" to "readersecret", CredentialStore.request(app))
    }

    @Test
    fun updatePasswordNeedsTheCurrentOneAndTheMinimumLength() {
        val activity = open("update_password")
        val button = activity.findViewById<TextView>(R.id.update_password_button)
        activity.findViewById<TextView>(R.id.update_password_existing).text = "wrong"
        activity.findViewById<TextView>(R.id.update_password_new).text = "short"
        // A new password that is too short keeps the button disabled. The wrong current password
        // is only caught by the server after a click, as the next steps show.
        assertFalse(button.isEnabled)

        activity.findViewById<TextView>(R.id.update_password_new).text = "newsecret"
        button.performClick()
        idleUntil { toastText() != null }
        assertEquals("The password is not correct", toastText())

        activity.findViewById<TextView>(R.id.update_password_existing).text = "readersecret"
        button.performClick()
        idleUntil { activity.isFinishing }
        // The saved credential keeps the email and takes the new password, and a fresh login with
        // that password succeeds.
        assertEquals("reader@flipboard.example" to "newsecret", CredentialStore.request(app))
        assertTrue(FlipboardManager.instance.flapClient.getFlapService().login("reader", "newsecret", null).blockingFirst().success)
    }

    @Test
    fun updatePasswordIgnoresDoneWhileTheFieldsAreEmpty() {
        val activity = open("update_password")
        val button = activity.findViewById<TextView>(R.id.update_password_button)
        val label = button.text.toString()
        // Pressing Done while the fields are empty must not start an update: the button label and
        // the activity's state stay as they were.
        activity.findViewById<TextView>(R.id.update_password_new).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(label, button.text.toString())
        assertFalse(activity.isFinishing)
    }
}
