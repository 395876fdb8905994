/*
 * Robolectric end-to-end check of connecting a service account from the accounts list, landing on
 * its feed, opening its menu and signing it out. A local login-page server is started for each
 * test instance, and the fake server is pointed at it before the reader is signed in. Each later
 * step builds the activity that the previous one started, read back with
 * shadowOf(...).nextStartedActivity. Lists and dialogs fill asynchronously, so every check polls
 * with idleUntil.
 */
package app.drawer

import android.content.DialogInterface
import android.view.MenuItem
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import dialogs.AlertDialogFragment
import flapserver.FlapServerRule
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.app.FlipboardApplication
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.ContentDrawerListItem
import flipboard.service.FlipboardManager
import loginpages.LoginPageServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.idleUntil
import testing.signInOnThePage
import testing.logInSeedReader

@RunWith(RobolectricTestRunner::class)
class SocialNetworksTest {
    private val app = ApplicationProvider.getApplicationContext<FlipboardApplication>()

    @get:Rule
    val flap = FlapServerRule()

    private val pages = LoginPageServer().start()

    @Before
    fun signIn() {
        // Points the fake server's login-page address at the local server started above.
        flap.server.loginPagesUrl = pages.baseUrl
        logInSeedReader()
    }

    @After
    fun stop() = pages.stop()

    /**
     * Reads the live adapter on each call, so repeated calls see rows added or removed since; the
     * cast fails if any row is not a ContentDrawerListItem.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it) as ContentDrawerListItem }

    @Test
    fun aServiceConnectsFromTheAccountsListOpensItsFeedAndSignsOutFromItsMenu() {
        val accounts = Robolectric.buildActivity(GenericFragmentActivity::class.java, GenericFragmentActivity.createIntent(app, "Accounts", 2, "test")).setup().get()
        val list = accounts.supportFragmentManager.findFragmentByTag("generic_fragment_type")!!.requireView() as ListView
        // The accounts list loads asynchronously, and indexOfFirst on an empty adapter would
        // return -1.
        idleUntil { list.adapter.count > 0 }
        val twitter = rows(list).indexOfFirst { it.title == "Twitter" }
        list.performItemClick(null, twitter, 0)

        // The row click started the login screen from the accounts activity, and it is built here
        // from that recorded intent.
        val login = Robolectric.buildActivity(ServiceLoginActivity::class.java, shadowOf(accounts).nextStartedActivity).setup().get()
        pages.signInOnThePage(login, "reader_tw", "birdsong")
        idleUntil { login.isFinishing }
        // the user lands on the new account's feed: the first of flap's section list for the service
        val section = shadowOf(login).nextStartedActivity
        assertEquals(listOf(SectionActivity::class.java.name, "auth/twitter/home"), listOf(section.component!!.className, section.getStringExtra("sid")))
        // The new account's handle shows as a row description only once the connected account
        // reaches the list.
        idleUntil { rows(list).any { it.description == "@reader_tw" } }

        list.performItemClick(null, rows(list).indexOfFirst { it.description == "@reader_tw" }, 0)
        // Clicking the connected account's row starts its menu screen, built here from the intent
        // recorded on the accounts activity.
        val menu = Robolectric.buildActivity(ServiceMenuActivity::class.java, shadowOf(accounts).nextStartedActivity).setup().get()
        val entries = menu.findViewById<ListView>(R.id.menu_list_common)
        idleUntil { entries.adapter.count > 0 }
        assertEquals(listOf("Home timeline", "Lists"), (0 until entries.adapter.count).map { (entries.adapter.getItem(it) as ContentDrawerListItem).title })

        val toolbar = menu.findViewById<FLToolbar>(R.id.toolbar)
        val signOut: MenuItem = toolbar.menu.findItem(R.id.menu_sign_out)
        toolbar.menu.performIdentifierAction(signOut.itemId, 0)
        // The confirmation is a dialog fragment tagged sign_out that may not be attached right
        // after the menu action, so the test waits for it.
        idleUntil { menu.supportFragmentManager.findFragmentByTag("sign_out") != null }
        val confirm = menu.supportFragmentManager.findFragmentByTag("sign_out") as AlertDialogFragment
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Sign-out is checked twice: the row must leave the list, and the user model must hold no
        // account for the service.
        idleUntil { rows(list).none { it.description == "@reader_tw" } }
        assertNull(FlipboardManager.instance.user.getAccount("twitter"))
    }
}
