/*
 * Runs the app's start-up paths the way a launcher would. launch() starts LaunchActivity from the
 * package's launch intent. Each later screen is built by hand from the intent the previous one
 * started, because Robolectric records started activities without running them. Before each test
 * the user is reset and the first-launch flag is removed, so every test begins as a fresh install
 * against FlapServerRule's server. Native graphics mode lets the cover be drawn into a real
 * bitmap.
 */
package flipboard.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import flapserver.FlapServerRule
import flipboard.app.FlipboardApplication
import flipboard.core.R
import flipboard.flip.FlipView
import android.widget.EditText
import flipboard.gui.PinFragment
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FirstRunSection
import flipboard.service.FlipboardManager
import java.io.File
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
import org.robolectric.annotation.GraphicsMode
import testing.idleUntil
import testing.idleUntilValue
import testing.logInSeedReader
import testing.descendants

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchActivityTest {
    private val app = ApplicationProvider.getApplicationContext<FlipboardApplication>()

    @get:Rule
    val flap = FlapServerRule()

    /** Each test starts as a fresh install (the settings outlive a test). */
    @Before
    fun freshInstall() {
        FlipboardManager.instance.resetUser()
        // With the first-launch flag gone, the start treats the device as never onboarded.
        FlipboardManager.instance.preferences.edit().remove(FlipboardManager.FIRST_LAUNCH_FINISHED_KEY).commit()
    }

    private fun launch(): LaunchActivity =
        Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    /**
     * Walks only the shown descendants, in tree order, and keeps the text of TextViews that is not
     * blank.
     */
    private fun visibleTexts(view: View): List<String> = view.descendants(shownOnly = true).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

    /** The start as a device runs it: a fresh install shows the onboarding cover (texts printed, screenshot in target/). */
    @Test
    fun freshInstallStartsAtOnboardingCover() {
        val launch = launch()
        val coverIntent = shadowOf(launch).nextStartedActivity
        assertEquals(FirstLaunchCoverActivity::class.java.name, coverIntent.component!!.className)
        // The launch screen finishes once it has handed off to the cover.
        assertTrue(launch.isFinishing)

        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, coverIntent).setup().get()
        val root = cover.findViewById<ViewGroup>(android.R.id.content)
        val texts = visibleTexts(root)
        println("Start screen texts: $texts")
        // The cover must show exactly these two texts, in this order, and no other visible text.
        assertEquals(listOf("Discover and share the stories that matter to you", "Get started"), texts)
        val screen = cover.window.decorView
        // The bitmap matches the decor view's laid-out size. The target directory must already
        // exist, or opening the output stream throws.
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        File("target/start-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** From the launcher's start through the cover's "Get started" to the category picker. */
    private fun openPicker(): FirstLaunchCategoryPickerActivity {
        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, shadowOf(launch()).nextStartedActivity).setup().get()
        cover.findViewById<View>(R.id.first_launch_get_started_button).performClick()
        // The tap starts the picker only after some queued work runs, so the test waits. Peeking
        // leaves the intent in place for nextStartedActivity below.
        idleUntil { shadowOf(cover).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java, shadowOf(cover).nextStartedActivity).setup().get()
    }

    /** The category tiles of [picker] by their section's title. */
    private fun tiles(picker: FirstLaunchCategoryPickerActivity): Map<String, View> {
        // The grid's first child holds the tiles. Each tile's tag is its FirstRunSection, and that
        // section's title keys the map. If two tiles share a title, the later tile wins.
        val tiles = picker.findViewById<ViewGroup>(R.id.first_launch_categories_grid).getChildAt(0) as ViewGroup
        return (0 until tiles.childCount).map { tiles.getChildAt(it) }.associateBy { (it.tag as FirstRunSection).title }
    }

    @Test
    fun firstLaunchPicksCategoriesAndGoesOnToLogin() {
        val picker = openPicker()
        val pager = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FlipView
        // The picker opens on page index 1 of its FlipView.
        assertEquals(1, pager.getCurrentPageIndex())
        // Technology comes picked; Science is picked by its tile, Technology dropped by its own
        val byTitle = tiles(picker)
        assertTrue(byTitle.getValue("Technology").isSelected)
        byTitle.getValue("Science").performClick()
        byTitle.getValue("Technology").performClick()
        // After the two taps only the Science section is selected.
        assertEquals(listOf("topic/science"), FlipboardManager.instance.selectedSections.map { it.remoteid })
        // A selected tile's title is prefixed with a check mark.
        assertEquals("✓ Science", byTitle.getValue("Science").findViewById<TextView>(R.id.first_run_tile_title).text.toString())

        picker.findViewById<View>(R.id.first_launch_continue_button).performClick()
        val login = shadowOf(picker).nextStartedActivity
        assertEquals(AccountLoginActivity::class.java.name, login.component!!.className)
        // The login is told that it is part of the first launch.
        assertTrue(login.getBooleanExtra("in_first_launch", false))
    }

    @Test
    fun setPinGatesTheStart() {
        FlipboardManager.instance.preferences.edit().putString(FlipboardManager.PIN_KEY, "2468").commit()
        val launch = launch()
        // With a PIN stored, the start shows PinFragment in its own content instead of starting
        // another screen.
        assertNull(shadowOf(launch).nextStartedActivity)
        val pin = launch.supportFragmentManager.findFragmentById(R.id.launch_content) as PinFragment
        val input = pin.requireView().findViewById<EditText>(R.id.pin_input)

        // A wrong PIN keeps the gate: the activity stays and nothing is started.
        input.setText("1357")
        pin.submitPin()
        assertFalse(launch.isFinishing)
        assertNull(shadowOf(launch).nextStartedActivity)

        input.setText("2468")
        pin.submitPin()
        assertTrue(launch.isFinishing)
        // The stored PIN finishes the gate and starts LaunchActivity again.
        assertEquals(LaunchActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
        // the accepted PIN opens the start from now on: on to onboarding
        assertEquals(FirstLaunchCoverActivity::class.java.name, shadowOf(launch()).nextStartedActivity.component!!.className)
    }

    /** The login screen [login]: the address or username, then the password. */
    private fun signInOn(login: AccountLoginActivity, name: String, password: String) {
        // The email path asks for the name first. The password field appears only after the first
        // "next" has been handled, hence the wait before the password is filled in.
        login.findViewById<View>(R.id.account_login_email_button).performClick()
        login.findViewById<EditText>(R.id.account_login_username_or_email).setText(name)
        login.findViewById<View>(R.id.account_login_email_next_button).performClick()
        idleUntil { login.findViewById<View>(R.id.account_login_password_input_layout).visibility == View.VISIBLE }
        login.findViewById<EditText>(R.id.account_login_password).setText(password)
        login.findViewById<View>(R.id.account_login_email_next_button).performClick()
    }

    /** A reader who signed out is sent from the start to the login, which opens the start again once signed in. */
    @Test
    fun signedOutLaunchGoesToTheSignInAndBack() {
        logInSeedReader()
        // Completing a login and then logging out leaves a signed-out reader instead of a fresh
        // install.
        FlipboardManager.instance.run { onLoginComplete(); logOut(null) }
        val launch = launch()
        assertTrue(launch.isFinishing)
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        signInOn(login, "reader", "readersecret")
        idleUntil { login.isFinishing }
        // After the sign-in the current user is the seeded reader's account.
        assertEquals("1001", FlipboardManager.instance.user.uid)
        assertEquals(LaunchActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    /** Onboarding's picks (Technology dropped) are the new account's home pages once signed up. */
    @Test
    fun signUpAfterOnboardingHasThePicksAsHomePages() {
        val picker = openPicker()
        // Technology comes picked, so tapping it drops it; the other two taps add Beekeeping and
        // Birdwatching.
        tiles(picker).filterKeys { it in listOf("Technology", "Beekeeping", "Birdwatching") }.values.forEach { it.performClick() }
        picker.findViewById<View>(R.id.first_launch_continue_button).performClick()
        // The picker starts the login for a result, and that result is delivered to it by hand
        // below.
        val signUp = shadowOf(picker).nextStartedActivityForResult
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, signUp.intent).setup().get()
        signInOn(login, "bees@flipboard.example", "secretpw")
        // The login then asks for a full name and username before it can finish.
        idleUntil { login.findViewById<View>(R.id.account_login_full_name).isShown }
        login.findViewById<EditText>(R.id.account_login_full_name).setText("Bee Keeper")
        login.findViewById<EditText>(R.id.account_login_username).setText("beekeeper")
        // The details button turns enabled only after the entered details are accepted, so the
        // test waits for it.
        idleUntil { login.findViewById<View>(R.id.account_login_details_next_button).isEnabled }
        login.findViewById<View>(R.id.account_login_details_next_button).performClick()
        idleUntil { login.isFinishing }
        // Robolectric does not pass results between hand-built activities, so the login's result
        // code and intent are handed to the picker here.
        shadowOf(picker).receiveResult(signUp.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)

        // The picker starts the start screen after it receives the result, so the test waits for a
        // non-null started intent.
        val start = Robolectric.buildActivity(LaunchActivity::class.java, idleUntilValue { shadowOf(picker).nextStartedActivity }).setup().get()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(start).nextStartedActivity).setup().get()
        val strip = home.findViewById<ViewGroup>(R.id.home_carousel_title_slider).getChildAt(0) as ViewGroup
        // The home carousel fills its tabs after loading, so the test waits for more than one tab.
        idleUntil { strip.childCount > 1 }
        // The tabs are the two picked categories in this order, followed by the add-board tab.
        assertEquals(listOf("Beekeeping", "Birdwatching", "+ Board"), (0 until strip.childCount).map { (strip.getChildAt(it) as TextView).text.toString() })
    }
}
