/*
 * Checks that GenericFragmentActivity, started from createIntent with a numeric type and an
 * optional string extra, shows the fragment expected for each type. It also checks that the list
 * fragments show what the server holds. Every test first signs in the seeded reader. open() builds
 * the intent and fully starts the activity. fragmentOf() finds the fragment under the tag the
 * activity gives it, and rowsOf() waits for the fragment's list adapter and reads each item's
 * toString().
 */
package flipboard.activities

import android.view.View
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.AbsListView
import androidx.test.core.app.ApplicationProvider
import app.drawer.SocialNetworksFragment
import discover.DiscoverGenericFragment
import flapserver.FlapServerRule
import flipboard.app.FlipboardApplication
import flipboard.gui.PinFragment
import flipboard.gui.section.EmptyMagazineFragment
import flipboard.gui.section.MagazineGridFragment
import flipboard.gui.section.SectionPageTemplates
import flipboard.gui.section.SuggestedUsersFragment
import flipboard.gui.section.UserListFragment
import mastodon.MastodonConnectFragment
import meldetor.InstanceSelectorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import requestlog.RequestLogFragment
import util.PageTemplateText
import testing.idleUntil
import testing.logInSeedReader
import testing.viewWithText

@RunWith(RobolectricTestRunner::class)
class GenericFragmentActivityTest {
    /**
     * The application context is used to build intents and throwaway views.
     */
    private val app = ApplicationProvider.getApplicationContext<FlipboardApplication>()

    @get:Rule
    val flap = FlapServerRule()

    @Before
    fun signIn() {
        logInSeedReader()
    }

    private fun open(type: Int, extra: Pair<String, String>? = null): GenericFragmentActivity {
        val intent = GenericFragmentActivity.createIntent(app, "Title", type, "test")
        // At most one string extra is added, such as the user or section id that the fragment
        // reads.
        extra?.let { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup().get()
    }

    /**
     * Returns null when no fragment carries the tag, which the callers' !! turns into a test
     * failure.
     */
    private fun fragmentOf(activity: GenericFragmentActivity) = activity.supportFragmentManager.findFragmentByTag("generic_fragment_type")

    private fun rowsOf(activity: GenericFragmentActivity): List<String> {
        // Expects the fragment's root view to be the list itself; any other root fails the cast.
        val list = fragmentOf(activity)!!.requireView() as AbsListView
        // The adapter is set only after the data loads, so the test waits for it before reading
        // rows.
        idleUntil { list.adapter != null }
        val adapter: ListAdapter = list.adapter
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    @Test
    fun eachRouteOpensItsFragment() {
        // Each of these types needs no extra and is paired with the fragment class it should open;
        // the two types checked after the map need an extra.
        val routes = mapOf(
            2 to SocialNetworksFragment::class.java, 3 to RequestLogFragment::class.java, 12 to EmptyMagazineFragment::class.java,
            15 to LicensesFragment::class.java, 18 to PinFragment::class.java,
            27 to FLWebViewFragment::class.java, 28 to MastodonConnectFragment::class.java,
        )
        // Opens a new activity for each type and compares the exact class, so a subclass would not
        // match.
        routes.forEach { (type, fragment) -> assertEquals(fragment, fragmentOf(open(type))!!.javaClass) }
        assertEquals(InstanceSelectorFragment::class.java, fragmentOf(open(29, "extra_service_id" to "pixelfed"))!!.javaClass)
        assertEquals(MagazineContributorsFragment::class.java, fragmentOf(open(16, "extra_section_id" to "magazine/1"))!!.javaClass)
    }

    @Test
    fun theListRoutesShowWhatFlapHolds() {
        val users = open(4, "extra_user_id" to "1001")
        assertEquals(UserListFragment::class.java, fragmentOf(users)!!.javaClass)
        assertEquals(listOf("Wri Ter"), rowsOf(users))
        val suggested = open(5, "extra_user_id" to "1001")
        assertEquals(SuggestedUsersFragment::class.java, fragmentOf(suggested)!!.javaClass)
        assertEquals(listOf("Wri Ter"), rowsOf(suggested))
        val grid = open(10, "extra_section_id" to "flipboard/user/1001")
        assertEquals(MagazineGridFragment::class.java, fragmentOf(grid)!!.javaClass)
        // The grid lists the user's magazines by title, in the order the server returns them.
        assertEquals(listOf("Weekend Reads", "Gadgets"), rowsOf(grid))
        val discover = open(26)
        assertEquals(DiscoverGenericFragment::class.java, fragmentOf(discover)!!.javaClass)
        assert(rowsOf(discover).contains("Technology"))
    }

    @Test
    fun aPageTemplatesTextIsShownAgainWhenTheScreenIsRecreated() {
        // The controller is kept so that the same activity can be recreated later.
        val controller = Robolectric.buildActivity(GenericFragmentActivity::class.java, GenericFragmentActivity.createIntent(app, "Title", 15, "test")).setup()
        // Clicking position 1 through the adapter, with throwaway views, picks that template for
        // display.
        PageTemplateAdapter(controller.get()).onItemClick(ListView(app), View(app), 1, 1)
        // Runs the pending fragment transaction so the template's text is shown before the
        // activity is recreated.
        controller.get().supportFragmentManager.executePendingTransactions()
        // The expected text is formatted by PageTemplateText from the same template the click
        // picked.
        val text = PageTemplateText.format(SectionPageTemplates.allTemplates[1])
        controller.recreate()
        // The text must still be found after recreation, so it has to come back from the saved
        // state.
        assertNotNull(controller.get().window.decorView.viewWithText(text))
    }
}
