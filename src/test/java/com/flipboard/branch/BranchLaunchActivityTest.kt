/*
 * Robolectric checks of how the link-handling activity routes incoming links: a mailed login link,
 * a link made through the app's link provider, and a link naming a section, plus the config value
 * that switches the link SDK off. Each link goes through openLink, which checks that the manifest
 * filter resolves the view intent, runs the link activity and returns the intent it started. The
 * caller then builds that target activity itself. The fake-server rule supplies the sent login
 * links and the account data.
 */
package com.flipboard.branch

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ViewFlipper
import androidx.test.core.app.ApplicationProvider
import app.di.BranchProviderFactory
import app.di.NoOpBranchProvider
import flapserver.FlapServerRule
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.LoginStep
import flipboard.activities.SectionActivity
import flipboard.app.FlipboardApplication
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import io.branch.referral.Branch
import io.branch.referral.util.LinkProperties
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.idleUntil
import testing.signInSeedReader

@RunWith(RobolectricTestRunner::class)
class BranchLaunchActivityTest {
    private val app = ApplicationProvider.getApplicationContext<FlipboardApplication>()

    @get:Rule
    val flap = FlapServerRule()

    /** Opens [link] the way the device does: a view intent that the manifest's filter gives to the link screen. */
    private fun openLink(link: String): Intent {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving through the package manager first proves that the manifest filter claims the
        // link, not only the explicit class name set on the next line.
        assertEquals(BranchLaunchActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        val launch = Robolectric.buildActivity(BranchLaunchActivity::class.java, view.setClassName(app, BranchLaunchActivity::class.java.name)).setup().get()
        // The link activity only forwards: it must finish during setup after starting its target,
        // which the shadow records.
        assertTrue(launch.isFinishing)
        return shadowOf(launch).nextStartedActivity
    }

    @Test
    fun mailedLoginLinkOpensTheLoginAndSignsIn() {
        val screen = Robolectric.buildActivity(AccountLoginActivity::class.java, AccountLoginActivity.createIntent(app, true, false, "settings")).setup().get()
        screen.findViewById<View>(R.id.account_login_email_button).performClick()
        screen.findViewById<EditText>(R.id.account_login_username_or_email).setText("reader@flipboard.example")
        screen.findViewById<View>(R.id.account_login_email_next_button).performClick()
        val linkButton = screen.findViewById<View>(R.id.account_login_email_button_login_link)
        // The login-link option becomes visible only after the email step completes, so the click
        // waits for it.
        idleUntil { linkButton.visibility == View.VISIBLE }
        linkButton.performClick()
        idleUntil { screen.findViewById<ViewFlipper>(R.id.account_login_viewflipper).displayedChild == LoginStep.LOGIN_LINK_CHECK_EMAIL.index }

        // single() fails unless exactly one login link was sent to the fake server.
        val target = openLink(flap.server.sentLoginLinks.single())
        assertEquals(AccountLoginActivity::class.java.name, target.component!!.className)
        val fromLink = Robolectric.buildActivity(AccountLoginActivity::class.java, target).setup().get()
        // Opening the login screen from the link signs in with no password typed; the test then
        // expects uid 1001 and a restart through LaunchActivity.
        idleUntil { fromLink.isFinishing }
        assertEquals("1001", FlipboardManager.instance.user.uid)
        assertEquals(LaunchActivity::class.java.name, shadowOf(fromLink).nextStartedActivity.component!!.className)
    }

    @Test
    fun madeLinkWithoutATargetContinuesToTheStart() {
        val provider = (app.generatedComponent() as app.di.AppComponent).branchProvider
        // The provider comes from the app's component, so the same instance that makes the link
        // later reports the session; the control parameter travels with the link.
        val link = runBlocking { provider.createLink(app, LinkProperties().addControlParameter("section_title", "Science")) }!!
        assertEquals("Science", link.getString("section_title"))
        // ~referring_link holds the made link's own URL. A link with no section target leads to
        // LaunchActivity.
        assertEquals(LaunchActivity::class.java.name, openLink(link.getString("~referring_link")).component!!.className)
        // After that launch, the provider reports a link session and returns the parameters the
        // link was made with.
        assertTrue(provider.isBranchLaunch())
        assertEquals("Science", provider.getSessionParams(app)!!.getString("section_title"))
    }

    /** A link whose parameters name a section opens home and the section over it, titled by the link. */
    @Test
    fun sectionLinkOpensTheSectionOverHome() {
        // A signed-in reader with login completed is set up first. The section link is then
        // expected to open home, which in turn starts the section.
        signInSeedReader()
        FlipboardManager.instance.onLoginComplete()
        val target = openLink("${Branch.LINK_BASE}?remote_id=topic/birdwatching&section_title=Birdwatching")
        assertEquals(HomeCarouselActivity::class.java.name, target.component!!.className)
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, target).setup().get()
        // The section activity is built from the intent home started, and its remote id and
        // toolbar title must come from the link's query parameters.
        val section = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals("topic/birdwatching", section.getSection()!!.getRemoteId())
        assertEquals("Birdwatching", section.getFLToolbar().title)
    }

    @Test
    fun configuredMinimumVersionAboveTheAppsTurnsLinksOff() {
        val prefs = FlipboardManager.instance.preferences
        val factory = BranchProviderFactory()
        // With no minimum set, and with a minimum of 4.3.21, the real provider is made; a minimum
        // of 4.4 gives the no-op provider. So the app version passes 4.3.21 and fails 4.4.
        assertTrue(factory.createBranchProvider(BranchHelper(app), prefs) is RealBranchProvider)
        prefs.edit().putString("pref_key_config_string_enable_branch_sdk_min_app_version", "4.3.21").commit()
        assertTrue(factory.createBranchProvider(BranchHelper(app), prefs) is RealBranchProvider)
        prefs.edit().putString("pref_key_config_string_enable_branch_sdk_min_app_version", "4.4").commit()
        assertTrue(factory.createBranchProvider(BranchHelper(app), prefs) is NoOpBranchProvider)
        // the settings outlive the test, and a later one may find config.json unchanged
        prefs.edit().remove("pref_key_config_string_enable_branch_sdk_min_app_version").commit()
    }
}
