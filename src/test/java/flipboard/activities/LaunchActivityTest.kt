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
import flipboard.model.FirstRunSection
import flipboard.service.FlipboardManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.idleUntil
import testing.descendants

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchActivityTest {
    private val app = ApplicationProvider.getApplicationContext<FlipboardApplication>()

    @get:Rule
    val flap = FlapServerRule()

    private fun launch(): LaunchActivity =
        Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    private fun visibleTexts(view: View): List<String> = view.descendants(shownOnly = true).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

    /** The start as a device runs it: a fresh install shows the onboarding cover (texts printed, screenshot in target/). */
    @Test
    fun freshInstallStartsAtOnboardingCover() {
        val launch = launch()
        val coverIntent = shadowOf(launch).nextStartedActivity
        assertEquals(FirstLaunchCoverActivity::class.java.name, coverIntent.component!!.className)
        assertTrue(launch.isFinishing)

        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, coverIntent).setup().get()
        val root = cover.findViewById<ViewGroup>(android.R.id.content)
        val texts = visibleTexts(root)
        println("Start screen texts: $texts")
        assertEquals(listOf("Discover and share the stories that matter to you", "Get started"), texts)
        val screen = cover.window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        File("target/start-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun firstLaunchPicksCategoriesAndGoesOnToLogin() {
        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, shadowOf(launch()).nextStartedActivity).setup().get()
        cover.findViewById<View>(R.id.first_launch_get_started_button).performClick()
        idleUntil { shadowOf(cover).peekNextStartedActivity() != null }
        val picker = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java, shadowOf(cover).nextStartedActivity).setup().get()
        val pager = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FlipView
        assertEquals(1, pager.getCurrentPageIndex())
        // Technology comes picked; Science is picked by its tile, Technology dropped by its own
        val tiles = picker.findViewById<ViewGroup>(R.id.first_launch_categories_grid).getChildAt(0) as ViewGroup
        val byTitle = (0 until tiles.childCount).map { tiles.getChildAt(it) }.associateBy { (it.tag as FirstRunSection).title }
        assertTrue(byTitle.getValue("Technology").isSelected)
        byTitle.getValue("Science").performClick()
        byTitle.getValue("Technology").performClick()
        assertEquals(listOf("topic/science"), FlipboardManager.instance.selectedSections.map { it.remoteid })
        assertEquals("✓ Science", byTitle.getValue("Science").findViewById<TextView>(R.id.first_run_tile_title).text.toString())

        picker.findViewById<View>(R.id.first_launch_continue_button).performClick()
        val login = shadowOf(picker).nextStartedActivity
        assertEquals(AccountLoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("in_first_launch", false))
    }

    @Test
    fun setPinGatesTheStart() {
        FlipboardManager.instance.preferences.edit().putString(FlipboardManager.PIN_KEY, "2468").commit()
        val launch = launch()
        assertNull(shadowOf(launch).nextStartedActivity)
        val pin = launch.supportFragmentManager.findFragmentById(R.id.launch_content) as PinFragment
        val input = pin.requireView().findViewById<EditText>(R.id.pin_input)

        input.setText("1357")
        pin.submitPin()
        assertFalse(launch.isFinishing)
        assertNull(shadowOf(launch).nextStartedActivity)

        input.setText("2468")
        pin.submitPin()
        assertTrue(launch.isFinishing)
        assertEquals(LaunchActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
        // the accepted PIN opens the start from now on: on to onboarding
        assertEquals(FirstLaunchCoverActivity::class.java.name, shadowOf(launch()).nextStartedActivity.component!!.className)
    }
}
