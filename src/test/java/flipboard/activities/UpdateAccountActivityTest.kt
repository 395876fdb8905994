/*
 * Robolectric test of UpdateAccountActivity with the seed reader signed in against the flap server
 * rule. A username that is already taken shows an error and keeps save disabled. A free username
 * with a new name enables save, and after saving, the flipboard account holds both values.
 */
package flipboard.activities

import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import flapserver.FlapServerRule
import flipboard.app.FlipboardApplication
import flipboard.core.R
import flipboard.gui.UsernameTextInput
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.idleUntil
import testing.logInSeedReader

@RunWith(RobolectricTestRunner::class)
class UpdateAccountActivityTest {
    private val app = ApplicationProvider.getApplicationContext<FlipboardApplication>()

    @get:Rule
    val flap = FlapServerRule()

    @Before
    fun signIn() {
        logInSeedReader()
    }

    @Test
    fun aTakenUsernameIsRefusedAndAFreeOneIsSavedWithTheName() {
        val activity = Robolectric.buildActivity(UpdateAccountActivity::class.java).setup().get()
        val save = activity.findViewById<TextView>(R.id.update_button)
        val username = activity.findViewById<TextView>(R.id.update_account_username_edit_text)
        // The field starts with the signed-in user's current username.
        assertEquals("reader", username.text.toString())

        username.text = "writer"
        // The username check is asynchronous; the error appears once the answer comes back.
        idleUntil { activity.findViewById<UsernameTextInput>(R.id.update_account_username_text_input).error != null }
        assertEquals(false, save.isEnabled)

        username.text = "reader_two"
        activity.findViewById<TextView>(R.id.update_account_name_edit_text).text = "Rea Two"
        // Save turns on only after the free username passes the check.
        idleUntil { save.isEnabled }
        save.performClick()
        idleUntil { activity.isFinishing }
        val account = FlipboardManager.instance.user.getAccount("flipboard")!!
        // Comparing pairs checks the saved username and name in a single assertion.
        assertEquals("reader_two" to "Rea Two", account.getUsername() to account.name)
    }
}
