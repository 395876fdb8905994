/*
 * Robolectric tests of connecting third-party service accounts through ServiceLoginActivity. They
 * cover web login pages served by a local LoginPageServer, a native Bluesky login with an
 * app-password check, a relogin launch, and fediverse instance selection. Before each test, the
 * flap server is told where the login pages are and the seed reader is logged in. services.json is
 * then refetched until it lists mastodon, and after each test the page server is stopped. Each
 * login test opens the activity with an intent naming the service, waits until the activity
 * finishes, and then reads the user's account for that service.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.meldetor.InstanceConnectionState
import com.flipboard.external.ActivityPubInstanceSelectorViewModel
import flapserver.FlapServerRule
import flipboard.app.FlipboardApplication
import flipboard.core.R
import flipboard.service.ConfigServiceRegistry
import flipboard.service.FlipboardManager
import flipboard.service.ServiceReloginHandler
import loginpages.LoginPageServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.idleUntil
import testing.signInOnThePage
import testing.logInSeedReader

@RunWith(RobolectricTestRunner::class)
class ServiceLoginTest {
    /**
     * The application context, typed as FlipboardApplication, for building intents and reading
     * strings.
     */
    private val app = ApplicationProvider.getApplicationContext<FlipboardApplication>()

    @get:Rule
    val flap = FlapServerRule()

    /**
     * Started when the test instance is constructed, so its base URL is known in signIn; stop()
     * shuts it down after each test.
     */
    private val pages = LoginPageServer().start()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun signIn() {
        // Points the flap server at this instance's login pages, so the web logins below reach
        // them.
        flap.server.loginPagesUrl = pages.baseUrl
        logInSeedReader()
        // services.json as this stand-in serves it, whatever an earlier test of the JVM left
        FlipboardManager.instance.getRemoteResource("services.json").forceRefresh()
        // The refresh is asynchronous; the fediverse test needs mastodon to be registered.
        idleUntil { ConfigServiceRegistry.servicesById.containsKey("mastodon") }
    }

    @After
    fun stop() = pages.stop()

    private fun open(intent: Intent) = Robolectric.buildActivity(ServiceLoginActivity::class.java, intent).setup().get()

    @Test
    fun aServiceConnectsThroughItsWebLoginPageAndSignsOut() {
        val activity = open(Intent(app, ServiceLoginActivity::class.java).putExtra("service", "twitter"))
        // Fills in and submits the service's web login form shown by the activity.
        pages.signInOnThePage(activity, "reader_tw", "birdsong")
        idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The connected account's description is the username prefixed with "@".
        assertEquals("@reader_tw", FlipboardManager.instance.user.getAccount("twitter")!!.description)

        FlipboardManager.instance.logOutService("twitter")
        // Logging out is asynchronous, so the account is waited on until it is gone.
        idleUntil { FlipboardManager.instance.user.getAccount("twitter") == null }
    }

    @Test
    fun aNativeLoginAsksForAnAppPasswordAndConnectsWithOne() {
        val activity = open(Intent(app, ServiceLoginActivity::class.java).putExtra("service", "bluesky"))
        val login = activity.findViewById<TextView>(R.id.service_login_native_login_button)
        // The button starts disabled while both fields are empty.
        assertFalse(login.isEnabled)
        activity.findViewById<TextView>(R.id.service_login_native_username_or_email).text = "reader.bsky.example"
        activity.findViewById<TextView>(R.id.service_login_native_password).text = "my account password"
        login.performClick()
        // The first password, which is not in the grouped form of the second, brings up a check
        // dialog instead of connecting.
        val check = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.bluesky_app_password_check_message), check.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Declining leaves the login screen open for a second attempt.
        check.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()

        activity.findViewById<TextView>(R.id.service_login_native_password).text = "abcd-efgh-ijkl-mnop"
        login.performClick()
        idleUntil { activity.isFinishing }
        assertEquals("@reader.bsky.example", FlipboardManager.instance.user.getAccount("bluesky")!!.description)
    }

    @Test
    fun aReloginOpensTheServiceLoginOnTheResumedScreen() {
        val screen = Robolectric.buildActivity(GenericActivity::class.java, GenericActivity.createIntent(app, "change_email", "test")).setup().get()
        // A handler whose activity is the resumed screen and whose callbacks do nothing; only the
        // login launch is under test.
        object : ServiceReloginHandler() {
            override fun getActivity(): FlipboardActivity = screen
            override fun onSuccess(result: Map<String, Any>) = Unit
            override fun onFailure(message: String?) = Unit
        }.launchServiceLogin("twitter", null)
        // The launch is posted, so the looper is drained before reading the started intent.
        idle()
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(ServiceLoginActivity::class.java.name, started.component!!.className)
        assertEquals("twitter", started.getStringExtra("service"))
    }

    @Test
    fun aFediverseInstanceConnectsAndAnUnknownOneIsRefused() {
        val viewModel = ActivityPubInstanceSelectorViewModel()
        var connected: String? = null
        // An unknown host never reaches the callback; connected stays null.
        viewModel.connectToInstance("mastodon", "nowhere.example") { connected = it }
        idleUntil { !viewModel.getSelectorState().isLoading() }
        assertEquals(InstanceConnectionState.NO_INSTANCE, viewModel.getSelectorState().connectionState())
        assertNull(connected)

        // The failed attempt's state is cleared before trying a known host.
        viewModel.resetState()
        viewModel.connectToInstance("mastodon", "social.example") { connected = it }
        idleUntil { connected != null }
        // The host the callback returned is passed to the login screen as service_host.
        val activity = open(Intent(app, ServiceLoginActivity::class.java).putExtra("service", "mastodon").putExtra("service_host", connected))
        pages.signInOnThePage(activity, "reader", "tootsecret")
        idleUntil { activity.isFinishing }
        assertTrue(FlipboardManager.instance.user.getAccount("mastodon") != null)
    }
}
