/*
 * Walks AccountLoginActivity through sign-up, password login and single sign-on against the local
 * flap server. The helpers type into and click views by id, read the ViewFlipper's shown child as
 * the current step, and idle the main looper with idleUntil. finishedWith waits for the activity
 * to finish and returns its result intent. Sign-up covers the email check, the username check, the
 * details step and the new account's first-launch state. Login covers a refused password that
 * leaves the user anonymous. Single sign-on runs SsoSignInActivity by hand and passes its result
 * back to the login screen.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import flapserver.FlapServerRule
import flipboard.app.FlipboardApplication
import flipboard.core.R
import flipboard.model.FirstRunSection
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import signin.SsoSignIn
import signin.SsoSignInActivity
import testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class AccountLoginActivityTest {
    private val app = ApplicationProvider.getApplicationContext<FlipboardApplication>()

    @get:Rule
    val flap = FlapServerRule()

    /**
     * Defaults to the createIntent used from first launch, with the "firstlaunch" source.
     */
    private fun open(intent: Intent = AccountLoginActivity.createIntent(app, false, true, "firstlaunch")): AccountLoginActivity =
        Robolectric.buildActivity(AccountLoginActivity::class.java, intent).setup().get()

    /**
     * The displayed child index is compared against LoginStep indexes.
     */
    private fun AccountLoginActivity.step() = findViewById<ViewFlipper>(R.id.account_login_viewflipper).displayedChild

    private fun AccountLoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun AccountLoginActivity.click(id: Int) = findViewById<View>(id).performClick()

    /** Email button, then the address or username; answers with the step that flap's check leads to. */
    private fun AccountLoginActivity.enterEmail(email: String) {
        click(R.id.account_login_email_button)
        type(R.id.account_login_username_or_email, email)
        click(R.id.account_login_email_next_button)
        // The password layout appearing is the sign that the server's email check has answered;
        // both new and known names reach this point.
        idleUntil { findViewById<View>(R.id.account_login_password_input_layout).visibility == View.VISIBLE }
    }

    private fun AccountLoginActivity.finishedWith(): Intent? {
        idleUntil { isFinishing }
        // This is the intent given to setResult, or null if none was set.
        return shadowOf(this).resultIntent
    }

    @Test
    fun newUserSignsUpAndGivesProfileDetails() {
        // The first-run pick is added before the screen opens, so the new account's state can be
        // checked for it.
        FlipboardManager.instance.selectedSections.add(FirstRunSection().apply { remoteid = "topic/science"; title = "Science" })
        val screen = open()
        screen.enterEmail("new@flipboard.example")
        // For an address with no account, the link to the password login stays hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.account_login_email_button_login_link).visibility)
        screen.type(R.id.account_login_password, "secretpw")
        screen.click(R.id.account_login_email_next_button)
        // Submitting the password creates the account; the details step follows, with the user
        // already holding uid "1002".
        idleUntil { screen.step() == LoginStep.DETAILS_INPUT.index }
        assertEquals("1002", FlipboardManager.instance.user.uid)
        screen.type(R.id.account_login_full_name, "New Reader")

        // a taken username is refused on the spot, a free one lets the details through
        val usernameLayout = screen.findViewById<TextInputLayout>(R.id.account_login_username_input_layout)
        val next = screen.findViewById<View>(R.id.account_login_details_next_button)
        screen.type(R.id.account_login_username, "reader")
        // The username is checked as it is typed; "reader" already has an account, so an error
        // appears and next is disabled.
        idleUntil { usernameLayout.error != null }
        assertEquals("This username is taken", usernameLayout.error.toString())
        assertFalse(next.isEnabled)
        screen.type(R.id.account_login_username, "newreader")
        // A free name clears the error and enables next.
        idleUntil { next.isEnabled }
        next.performClick()
        val result = screen.finishedWith()!!
        // The default of true makes the test fail if the extra is missing, not only if it is true.
        assertFalse(result.getBooleanExtra("logged_into_existing_account", true))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The name reaches the account after the screen finishes, so the test idles for it.
        idleUntil { FlipboardManager.instance.user.getAccount("flipboard")!!.name == "New Reader" }
        // the new account's state, loaded from flap, starts with the categories picked on the first launch
        idleUntil { FlipboardManager.instance.user.state != null }
        // The first entry of the state's "sections" array must be the topic picked on the first
        // launch.
        assertEquals("topic/science", FlipboardManager.instance.user.state!!.state.data!!.getAsJsonArray("sections")[0].asJsonObject["remoteid"].asString)
        assertFalse(FlipboardManager.instance.shouldShowFirstLaunch())

        // the address has an account now: a second sign-up with it goes to the password login instead
        val again = open()
        // The same address now finds an account, so the login link is shown.
        again.enterEmail("new@flipboard.example")
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.account_login_email_button_login_link).visibility)
    }

    @Test
    fun existingUserLogsInAfterAWrongPasswordIsRefused() {
        val screen = open()
        // "reader" is a username; this step accepts either a username or an email.
        screen.enterEmail("reader")
        screen.type(R.id.account_login_password, "wrong")
        screen.click(R.id.account_login_email_next_button)
        // A refused password shows an alert dialog with the server's message while the user stays
        // anonymous.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("The password is not correct", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(FlipboardManager.instance.user.isAnonymous())
        // Dismissing the dialog returns to the form for a second attempt.
        dialog.dismiss()

        screen.type(R.id.account_login_password, "readersecret")
        screen.click(R.id.account_login_email_next_button)
        // The default of false makes the test fail if the extra is missing.
        assertTrue(screen.finishedWith()!!.getBooleanExtra("logged_into_existing_account", false))
        assertEquals("Rea Der", FlipboardManager.instance.user.getAccount("flipboard")!!.name)
    }

    @Test
    fun singleSignOnAnswersWithTheAccountOfTheService() {
        val screen = open()
        screen.click(R.id.account_login_google_button)
        // The click starts SsoSignInActivity for a result; Robolectric only records that start, so
        // the intent is taken from it here.
        val signIn = shadowOf(screen).nextStartedActivityForResult
        assertEquals(SsoSignInActivity::class.java.name, signIn.intent.component!!.className)
        // The sign-in activity is built from the captured intent, since nothing launches it
        // otherwise.
        val provider = Robolectric.buildActivity(SsoSignInActivity::class.java, signIn.intent).setup().get()
        // The second child of the content root's first view group is taken as the account row; the
        // test idles until it is enabled.
        val account = ((provider.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup).getChildAt(1)
        idleUntil { account.isEnabled }
        account.performClick()
        // receiveResult hands the sign-in activity's result code and intent to the login screen,
        // as returning from it would.
        shadowOf(screen).receiveResult(signIn.intent, shadowOf(provider).resultCode, shadowOf(provider).resultIntent)
        assertNotNull(shadowOf(provider).resultIntent.getStringExtra(SsoSignIn.EXTRA_TOKEN))
        assertTrue(screen.finishedWith()!!.getBooleanExtra("logged_into_existing_account", false))
        // Signing in with the service's account yields the existing user with uid "1001".
        assertEquals("1001", FlipboardManager.instance.user.uid)
    }
}
