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
import flipboard.io.SectionRepository
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.userSettings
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
import testing.viewWithText

@RunWith(RobolectricTestRunner::class)
class MagazineActionsTest {
    class Screen : FlipboardActivity()

    @get:Rule
    val flap = FlapServerRule()

    private lateinit var activity: Screen
    private val api get() = FlipboardManager.instance.flapClient.getFlapService()
    private val method = UsageEvent.MethodEventData.home_carousel

    @Before
    fun signIn() {
        FlipboardManager.instance.resetUser()
        userSettings.edit().putString(User.UID_KEY, "1001").commit()
        FlipboardManager.instance.user.setAccount(Account("flipboard", "reader@flipboard.example", "Rea Der"))
        api.getMagazines("1001").blockingFirst().magazines.forEach { FlipboardManager.instance.user.addMagazine(it) }
        SectionRepository.favoritesVersion = 0
        activity = Robolectric.buildActivity(Screen::class.java).setup().get()
    }

    private fun waitFor(condition: () -> Boolean) = idleUntil(condition = condition)

    private fun views(view: View): List<View> = view.descendants()

    /** Taps the row of the dialog on top that shows [text]. */
    private fun tap(text: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        var view: View = views(dialog.window!!.decorView).first { it is TextView && it.text.toString() == text }
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirm() {
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun magazine(id: String) = api.getMagazines("1001").blockingFirst().magazines.firstOrNull { it.remoteid == id }

    private fun section(id: String) = FlipboardManager.instance.user.getSectionById(id, "magazine", "Weekend Reads", "flipboard", null, false)

    @Test
    fun magazineMenuPrivacyShareHomeAndDelete() {
        val section = section("magazine/1")
        MagazineActions.showMagazineSettings(activity, section, FlipboardManager.instance.user.getMagazine("magazine/1")!!, method, "home_carousel")
        tap(activity.getString(R.string.magazine_menu_privacy))
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<SwitchCompat>().first().performClick()
        waitFor { magazine("magazine/1")?.magazineVisibility == "private" }
        assertEquals("private", magazine("magazine/1")?.magazineVisibility)

        MagazineActions.shareSection(activity, section, "Weekend Reads", "home_carousel")
        waitFor { activity.bottomSheetLayout.isSheetShowing() }
        assertTrue(activity.bottomSheetLayout.isSheetShowing())
        activity.bottomSheetLayout.dismissSheet()

        MagazineActions.showSectionMenu(activity, section, false, method, "home_carousel")
        tap(activity.getString(R.string.action_sheet_add_to_home))
        waitFor { section.isFavorite }
        assertTrue(SectionRepository.isInHome(section))

        MagazineActions.showSectionMenu(activity, section, false, method, "home_carousel")
        tap(activity.getString(R.string.action_sheet_remove_from_home))
        confirm()
        waitFor { !section.isFavorite }
        assertFalse(SectionRepository.isInHome(section))

        MagazineActions.showSectionMenu(activity, section, false, method, "home_carousel")
        tap(activity.getString(R.string.action_sheet_add_to_home))
        waitFor { section.isFavorite }
        MagazineActions.showSectionMenu(activity, section, false, method, "home_carousel")
        tap(activity.getString(R.string.action_sheet_delete_section))
        confirm()
        waitFor { magazine("magazine/1") == null }
        assertEquals(null, magazine("magazine/1"))
        assertFalse(section.isFavorite)
    }

    @Test
    fun refusedAddToHomeRetriesTheSameChange() {
        val section = section("magazine/2")
        SectionRepository.favoritesVersion = 7
        MagazineActions.showSectionMenu(activity, section, false, method, "home_carousel")
        tap(activity.getString(R.string.action_sheet_add_to_home))
        // the retry dialog itself, once the loading dialog has given way to it
        waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.viewWithText(activity.getString(R.string.retry_button)) != null }
        assertFalse(section.isFavorite)

        tap(activity.getString(R.string.retry_button))
        waitFor { section.isFavorite }
        assertTrue(section.isFavorite)
    }

    @Test
    fun boardTitleEditedAtItsVersionAndFranchiseHidden() {
        val board = FlipboardManager.instance.user.getSectionById("board/1", "board", "My Tech", "flipboard", null, false)
        board.meta.boardId = "1"
        BoardActions.showEditBoardDialog(activity, board, true, method, "home_carousel")
        // the edit dialog, once the board's loading dialog has given way to it
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { views(it.window!!.decorView).any { v -> v is flipboard.gui.FLEditText } } == true }
        val field = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<flipboard.gui.FLEditText>().first()
        field.setText("My Gadgets")
        confirm()
        waitFor { api.getBoards("1").blockingFirst().results.first().title == "My Gadgets" }
        val edited = api.getBoards("1").blockingFirst().results.first()
        assertEquals("My Gadgets", edited.title)
        assertEquals(1, edited.version)

        val item = FeedItem().apply { id = "f1" }
        board.addItems(listOf(item))
        val franchise = FeedSectionLink().apply { remoteid = "topic/gadgets"; title = "Gadget Week" }
        BoardActions.showHideFranchiseDialog(activity, board, item, franchise, "Gadget Week")
        tap("Hide Gadget Week")
        confirm()
        waitFor { board.shouldHideItem(item) }
        assertTrue(board.shouldHideItem(item))
        assertEquals(2, api.getBoards("1").blockingFirst().results.first().version)
    }

    @Test
    fun contributorRemovedAndUndone() {
        val fragment = flipboard.activities.MagazineContributorsFragment.newInstance("magazine/1")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitFor { views(fragment.requireView()).any { it is TextView && it.text.toString() == "Bo Reed" } }

        fun row() = views(fragment.requireView()).first { it is TextView && it.text.toString() == "Bo Reed" }.let { var v = it; while (!v.isLongClickable) v = v.parent as View; v }
        fun contributors() = api.getMagazineContributors("magazine/1").blockingFirst().contributors.map { it.userid }
        fun snackbarAction(text: String) {
            waitFor { views(activity.window.decorView).any { it is TextView && it.text.toString() == text } }
            views(activity.window.decorView).first { it is TextView && it.text.toString() == text }.performClick()
        }

        row().performLongClick()
        snackbarAction(activity.getString(R.string.remove_button))
        waitFor { views(fragment.requireView()).none { it is TextView && it.text.toString() == "Bo Reed" } }
        snackbarAction(activity.getString(R.string.undo_button))
        waitFor { views(fragment.requireView()).any { it is TextView && it.text.toString() == "Bo Reed" } }
        assertEquals(listOf("2002"), contributors())

        row().performLongClick()
        snackbarAction(activity.getString(R.string.remove_button))
        fragment.onPause()
        waitFor { contributors().isEmpty() }
        assertEquals(emptyList<String>(), contributors())
    }
}
