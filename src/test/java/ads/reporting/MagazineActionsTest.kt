/*
 * Drives the magazine and board menus end to end under Robolectric against a fake server, then
 * checks the server's state and home's page titles. Each test signs in the seed reader and opens
 * home, which sets strip. It then works the menus through three helpers: hold long-presses a title
 * or table-of-contents tile, tap clicks a row in the topmost dialog, and confirm presses that
 * dialog's positive button. The main looper is idled around each step, and waitFor polls until the
 * asynchronous result shows, so the asserts that follow see the change.
 */
package ads.reporting

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import flapserver.FlapServerRule
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.SectionRepository
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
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
import org.robolectric.shadows.ShadowDialog
import testing.idleUntil
import testing.descendants
import testing.signInSeedReader

@RunWith(RobolectricTestRunner::class)
class MagazineActionsTest {
    /**
     * A bare screen used to start home and to host the contributors fragment.
     */
    class Screen : FlipboardActivity()

    /**
     * Every test talks to the server this rule provides; api reads its state back directly.
     */
    @get:Rule
    val flap = FlapServerRule()

    /**
     * A getter, so each use fetches the service from the current client.
     */
    private val api get() = FlipboardManager.instance.flapClient.getFlapService()
    /**
     * Lazy, so the screen is built on first use, after signIn has run.
     */
    private val activity by lazy { Robolectric.buildActivity(Screen::class.java).setup().get() }

    @Before
    fun signIn() {
        signInSeedReader()
        FlipboardManager.instance.onLoginComplete()
        // Resets the client's favourites version to 0 before every test, so no test inherits
        // another's.
        SectionRepository.favoritesVersion = 0
    }

    private fun waitFor(condition: () -> Boolean) = idleUntil(condition = condition)

    private fun views(view: View): List<View> = view.descendants()

    /** Taps the row of the dialog on top that shows [text]. */
    private fun tap(text: String) {
        // Idles first so a dialog posted by the previous step is the latest one.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        var view: View = views(dialog.window!!.decorView).first { it is TextView && it.text.toString() == text }
        // Climbs from the label to the nearest ancestor with a click listener, since the row, not
        // its text, takes the tap.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        // Idles again so the click's work, such as the next dialog, has run before the caller
        // looks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirm() {
        // The latest dialog must be an AlertDialog here, or the cast below fails.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Asks the server afresh on every call; null once the magazine has been deleted.
     */
    private fun magazine(id: String) = api.getMagazines("1001").blockingFirst().magazines.firstOrNull { it.remoteid == id }

    /**
     * Set by home(); titles and hold read it, so home must run before them.
     */
    private lateinit var strip: View

    /** Home, opened for the signed-in reader, with its pages and the reader's magazines loaded. */
    private fun home(): HomeCarouselActivity {
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(activity, "test")).setup().get()
        strip = home.findViewById(R.id.home_carousel_title_slider)
        // Waits for more than one page title and for the user's magazines, so the menus name
        // loaded sections.
        waitFor { titles(home).size > 1 && FlipboardManager.instance.user.magazines.isNotEmpty() }
        return home
    }

    /** The titles of home's pages (the strip is kept while the table of contents shows). */
    private fun titles(home: HomeCarouselActivity): List<String> = views(strip).filterIsInstance<TextView>().map { it.text.toString() }

    /** Holds down the page title, or the table-of-contents tile when it shows, that shows [text]: its menu comes up. */
    private fun hold(home: HomeCarouselActivity, text: String) {
        val root = home.window.decorView
        // Gives the window a 1080 by 1920 pixel layout before the search and long press, so views
        // have sizes and positions.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        // Searches the strip while it is attached to the window, otherwise the content under the
        // bottom navigation, where the table-of-contents tiles are.
        val within = if (strip.isAttachedToWindow) strip else home.findViewById(R.id.home_bottom_nav_content)
        var view = views(within).first { it is TextView && it.text.toString() == text }
        // Climbs to the nearest long-clickable ancestor, which owns the menu.
        while (!view.isLongClickable) view = view.parent as View
        view.performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Home with the board "My Tech" as a page, its title held down and its options ("Edit …") open. */
    private fun boardOptionsOnHome(): HomeCarouselActivity {
        // Adds board/1 to the server's favourites before home loads, so home shows it as the page
        // "My Tech".
        api.addFavoritesWithSections(0, listOf("board/1")).blockingFirst()
        val home = home()
        hold(home, "My Tech")
        tap(home.getString(R.string.action_sheet_edit_section_format, "My Tech"))
        return home
    }

    @Test
    fun magazineMenuPrivacyShareHomeAndDelete() {
        val home = home()
        hold(home, "Weekend Reads")
        tap(home.getString(R.string.action_sheet_edit_section_format, "Weekend Reads"))
        tap(home.getString(R.string.magazine_menu_privacy))
        // Flips the first switch in the privacy dialog; the server should then report the magazine
        // private.
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<SwitchCompat>().first().performClick()
        waitFor { magazine("magazine/1")?.magazineVisibility == "private" }
        assertEquals("private", magazine("magazine/1")?.magazineVisibility)

        hold(home, "Weekend Reads")
        tap(home.getString(R.string.share_button))
        // Share opens home's bottom sheet rather than a dialog, so the sheet is dismissed by hand.
        waitFor { home.bottomSheetLayout.isSheetShowing() }
        assertTrue(home.bottomSheetLayout.isSheetShowing())
        home.bottomSheetLayout.dismissSheet()

        hold(home, "Weekend Reads")
        tap(home.getString(R.string.action_sheet_remove_from_home))
        confirm()
        waitFor { "Weekend Reads" !in titles(home) }
        assertEquals(listOf("Technology", "Design", "+ Board"), titles(home))

        // back through the table of contents: the tile held down adds it to home again
        home.findViewById<View>(R.id.home_bottom_nav_toc).performClick()
        // On the table of contents the tile is held instead of a strip title; the re-added page
        // goes after Design, before "+ Board".
        hold(home, "Weekend Reads")
        tap(home.getString(R.string.action_sheet_add_to_home))
        waitFor { "Weekend Reads" in titles(home) }
        assertEquals(listOf("Technology", "Design", "Weekend Reads", "+ Board"), titles(home))

        // Back on home, deletion removes the magazine from the server as well as from the pages.
        home.findViewById<View>(R.id.home_bottom_nav_home).performClick()
        hold(home, "Weekend Reads")
        tap(home.getString(R.string.action_sheet_delete_section))
        confirm()
        waitFor { magazine("magazine/1") == null && "Weekend Reads" !in titles(home) }
        assertEquals(null, magazine("magazine/1"))
        assertEquals(listOf("Technology", "Design", "+ Board"), titles(home))
    }

    @Test
    fun refusedAddToHomeRetriesTheSameChange() {
        api.removeFavorites(0, listOf("topic/design")).blockingFirst()
        val home = home()
        // Reset after home has loaded the favourites; the test then expects the add to be refused
        // and a retry to be offered.
        SectionRepository.favoritesVersion = 0
        home.findViewById<View>(R.id.home_bottom_nav_toc).performClick()
        hold(home, "Design")
        tap(home.getString(R.string.action_sheet_add_to_home))
        val retry = home.getString(R.string.retry_button)
        // Waits for a showing dialog that offers the retry button's text.
        waitFor { ShadowDialog.getLatestDialog().let { it.isShowing && views(it.window!!.decorView).any { v -> v is TextView && v.text.toString() == retry } } }
        assertFalse("Design" in titles(home))

        // The test expects the retry to succeed and to append Design after Weekend Reads.
        tap(retry)
        waitFor { "Design" in titles(home) }
        assertEquals(listOf("Technology", "Weekend Reads", "Design", "+ Board"), titles(home))
    }

    @Test
    fun boardTitleRefusedThenEditedAtItsVersionAndFranchiseHidden() {
        val home = boardOptionsOnHome()
        tap(home.getString(R.string.magazine_editing_edit_title))
        // the edit dialog, once the board's loading dialog has given way to it
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { views(it.window!!.decorView).any { v -> v is flipboard.gui.FLEditText } } == true }
        val dialog = ShadowDialog.getLatestDialog()
        val field = views(dialog.window!!.decorView).filterIsInstance<flipboard.gui.FLEditText>().first()
        // an empty title is refused: the dialog stays open for another
        field.setText("")
        confirm()
        assertTrue(dialog.isShowing)
        // The refused title sends nothing, so the board stays at version 0.
        assertEquals(0, api.getBoards("1").blockingFirst().results.first().version)
        field.setText("My Gadgets")
        confirm()
        waitFor { api.getBoards("1").blockingFirst().results.first().title == "My Gadgets" }
        assertFalse(dialog.isShowing)
        val edited = api.getBoards("1").blockingFirst().results.first()
        assertEquals("My Gadgets", edited.title)
        // Each accepted change raises the board's version by one: 0 to 1 here, 1 to 2 after the
        // franchise is hidden.
        assertEquals(1, edited.version)
        // home's page is named as the board now is
        waitFor { "My Gadgets" in titles(home) }

        // no screen of the first commit offers the franchise's dialog: it is opened on home's board
        val board = FlipboardManager.instance.user.getSectionById("board/1")!!
        val item = FeedItem().apply { id = "f1" }
        // Adds an item to the board so the hide can be checked against it with shouldHideItem.
        board.addItems(listOf(item))
        val franchise = FeedSectionLink().apply { remoteid = "topic/gadgets"; title = "Gadget Week" }
        BoardActions.showHideFranchiseDialog(home, board, item, franchise, "Gadget Week")
        tap("Hide Gadget Week")
        confirm()
        waitFor { board.shouldHideItem(item) }
        assertTrue(board.shouldHideItem(item))
        assertEquals(2, api.getBoards("1").blockingFirst().results.first().version)
    }

    @Test
    fun boardDeletedFromItsPageMenu() {
        val home = boardOptionsOnHome()
        tap(home.getString(R.string.action_sheet_delete_section))
        confirm()
        // Waits for both the page and the server's board to go before asserting.
        waitFor { "My Tech" !in titles(home) && api.getBoards("1").blockingFirst().results.isEmpty() }
        assertEquals(emptyList<Any>(), api.getBoards("1").blockingFirst().results)
        assertEquals(listOf("Technology", "Design", "Weekend Reads", "+ Board"), titles(home))
    }

    @Test
    fun contributorRemovedAndUndone() {
        FlipboardManager.instance.user.refreshMagazines()
        // Loads the user's magazines first so the contributors fragment can find magazine/1.
        waitFor { FlipboardManager.instance.user.getMagazine("magazine/1") != null }
        val fragment = flipboard.activities.MagazineContributorsFragment.newInstance("magazine/1")
        // commitNow attaches the fragment at once, so requireView works right after.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitFor { views(fragment.requireView()).any { it is TextView && it.text.toString() == "Bo Reed" } }

        // Looked up afresh on each call, since the row vanishes and returns during the test.
        fun row() = views(fragment.requireView()).first { it is TextView && it.text.toString() == "Bo Reed" }.let { var v = it; while (!v.isLongClickable) v = v.parent as View; v }
        fun contributors() = api.getMagazineContributors("magazine/1").blockingFirst().contributors.map { it.userid }
        fun snackbarAction(text: String) {
            // Searches the whole activity window for the snackbar's action text.
            waitFor { views(activity.window.decorView).any { it is TextView && it.text.toString() == text } }
            views(activity.window.decorView).first { it is TextView && it.text.toString() == text }.performClick()
        }

        assertTrue(views(row()).any { it is FollowButton && it.visibility == View.VISIBLE })
        row().performLongClick()
        snackbarAction(activity.getString(R.string.remove_button))
        waitFor { views(fragment.requireView()).none { it is TextView && it.text.toString() == "Bo Reed" } }
        snackbarAction(activity.getString(R.string.undo_button))
        waitFor { views(fragment.requireView()).any { it is TextView && it.text.toString() == "Bo Reed" } }
        // Undo taken before the fragment pauses leaves the server's contributors unchanged.
        assertEquals(listOf("2002"), contributors())

        row().performLongClick()
        snackbarAction(activity.getString(R.string.remove_button))
        // Pausing the fragment is the step after which the test expects the removal to reach the
        // server.
        fragment.onPause()
        waitFor { contributors().isEmpty() }
        assertEquals(emptyList<String>(), contributors())
    }
}
