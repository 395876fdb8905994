/*
 * Drives the Mastodon connect screen in Compose: after confirming, an unknown instance name is
 * refused with a dialog and a known one leads to ServiceLoginActivity with the service and host as
 * extras. The flap server rule wraps the Compose rule, and a LoginPageServer, started when the
 * test object is built, gives the flap server its base URL for login pages before the reader logs
 * in; it is stopped after each test.
 */
package mastodon

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.flipboard.composeBridge.waitForText
import flapserver.FlapServerRule
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.ServiceLoginActivity
import loginpages.LoginPageServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.logInSeedReader

@RunWith(RobolectricTestRunner::class)
class MastodonConnectTest {
    private val flap = FlapServerRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(flap).around(compose)

    private val pages = LoginPageServer().start()

    @Before
    fun signIn() {
        flap.server.loginPagesUrl = pages.baseUrl
        logInSeedReader()
    }

    @After
    fun stop() = pages.stop()

    @Test
    fun anUnknownInstanceIsRefusedAndAKnownOneGoesOnToItsLogin() {
        // Started from the application context, so the intent needs FLAG_ACTIVITY_NEW_TASK below.
        val intent = GenericFragmentActivity.createIntent(ApplicationProvider.getApplicationContext(), "Mastodon (beta)", 28, "test")
        ActivityScenario.launch<GenericFragmentActivity>(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use { scenario ->
            compose.waitForText("Yep!")
            compose.onNodeWithText("Yep!").performClick()
            // onNode fails unless exactly one node takes text, so this finds the instance field.
            compose.onNode(hasSetTextAction()).performTextInput("nowhere.example")
            compose.onNodeWithText("Continue").performClick()
            compose.waitForText("No mastodon instance is at nowhere.example")
            compose.onNodeWithText("OK").performClick()

            // Cleared first, else the new name would be appended to the refused one.
            compose.onNode(hasSetTextAction()).performTextClearance()
            compose.onNode(hasSetTextAction()).performTextInput("social.example")
            compose.onNodeWithText("Continue").performClick()
            // peekNextStartedActivity does not consume the start, so nextStartedActivity below
            // still finds it; waits up to 10 seconds.
            compose.waitUntil(10_000) { scenario.let { var started: Intent? = null; it.onActivity { a -> started = shadowOf(a).peekNextStartedActivity() }; started != null } }
            scenario.onActivity { activity ->
                val login = shadowOf(activity).nextStartedActivity
                assertEquals(ServiceLoginActivity::class.java.name, login.component!!.className)
                // Both extras are checked in one assertion as a pair.
                assertEquals("mastodon" to "social.example", login.getStringExtra("service") to login.getStringExtra("service_host"))
            }
        }
    }
}
