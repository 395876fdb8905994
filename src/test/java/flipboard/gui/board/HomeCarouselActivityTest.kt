/*
 * Runs the home carousel end to end under Robolectric, with native graphics, against the flap
 * server. It covers the signed-in launch, the title strip and pager pages, creating a topic board,
 * the table of contents and back navigation. launchHome is the shared entry point: it requires
 * LaunchActivity to finish at once, builds HomeCarouselActivity from the intent it started, and
 * waits for the pager to fill. The pager and titles helpers look views up by id on every call, so
 * they reflect the state after each click. signIn runs before every test, so each test starts from
 * the seed reader.
 */
package flipboard.gui.board

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import flapserver.FlapServerRule
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.app.FlipboardApplication
import flipboard.core.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.service.FlipboardManager
import java.io.File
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
import org.robolectric.annotation.GraphicsMode
import testing.idleUntil
import testing.descendants
import testing.signInSeedReader

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeCarouselActivityTest {
    private val app = ApplicationProvider.getApplicationContext<FlipboardApplication>()

    @get:Rule
    val flap = FlapServerRule()

    /** The seed's reader is signed in and past the first launch. */
    @Before
    fun signIn() {
        signInSeedReader()
        FlipboardManager.instance.onLoginComplete()
    }

    /**
     * Lets queued work run until done returns true.
     */
    private fun waitFor(done: () -> Boolean) = idleUntil(condition = done)

    /** The launcher's start for the signed-in reader, on to home with its sections loaded. */
    private fun launchHome(): HomeCarouselActivity {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // LaunchActivity finishing shows that it handed the signed-in reader on rather than
        // showing a screen of its own.
        assertTrue(launch.isFinishing)
        // nextStartedActivity returns the intent the launcher started. setup takes home through
        // create, start and resume.
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        // Waits for more than one page, so the loaded sections are in the adapter before any test
        // reads it.
        waitFor { pager(home).adapter!!.count > 1 }
        return home
    }

    private fun pager(home: HomeCarouselActivity) = home.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)

    private fun titles(home: HomeCarouselActivity): List<String> {
        // The slider's first child is the strip, holding one TextView per page. Each cast fails if
        // that structure changes.
        val strip = home.findViewById<ViewGroup>(R.id.home_carousel_title_slider).getChildAt(0) as ViewGroup
        return (0 until strip.childCount).map { (strip.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun signedInLaunchShowsTheSectionsAsPages() {
        val home = launchHome()
        // The sections come in order, with the board-creation page last.
        assertEquals(listOf("Technology", "Design", "Weekend Reads", "+ Board"), titles(home))
        assertEquals(0, pager(home).currentItem)
        val screen = home.window.decorView
        // The decor view is drawn into a bitmap at full screen size; native graphics mode makes
        // the pixels real.
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        // Writes a PNG for inspection. FileOutputStream throws if the target directory does not
        // exist.
        File("target/home-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home pages: ${titles(home)}")
    }

    @Test
    fun creatingATopicBoardAddsAPage() {
        val home = launchHome()
        // Page 3 is the + Board page, as the titles in the first test show.
        pager(home).currentItem = 3
        // Takes the first pager child that is a BoardsRecyclerView; first throws if none is
        // attached.
        val boards = (0 until pager(home).childCount).map { pager(home).getChildAt(it) }.first { it is BoardsRecyclerView } as RecyclerView
        waitFor { boards.adapter!!.itemCount > 1 }
        // The recycler gets an explicit size and layout so that its item views exist as children
        // to search.
        boards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        boards.layout(0, 0, 1080, 1920)
        val science = (0 until boards.childCount).map { boards.getChildAt(it) as TextView }.first { it.text == "Science" }
        science.performClick()
        // The count becomes 5: the four pages from before plus the new topic page.
        waitFor { pager(home).adapter!!.count == 5 }
        // The new page is inserted before + Board, not appended after it.
        assertEquals(listOf("Technology", "Design", "Weekend Reads", "Science", "+ Board"), titles(home))
    }

    /** The laid out views under [root] that show [text]. */
    private fun viewsWithText(root: View, text: String): List<View> = root.descendants().filter { it is TextView && it.text.toString() == text }

    private fun layOut(home: HomeCarouselActivity) {
        val root = home.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    @Test
    fun tableOfContentsListsTheSectionsAndOpensOne() {
        val home = launchHome()
        home.findViewById<View>(R.id.home_bottom_nav_toc).performClick()
        // Laying out the whole window gives the content panel sizes and children to search.
        layOut(home)
        val content = home.findViewById<ViewGroup>(R.id.home_bottom_nav_content)
        // Each section must appear exactly once; its name doubles as the failure message.
        listOf("Technology", "Design", "Weekend Reads").forEach { assertEquals(it, 1, viewsWithText(content, it).size) }
        // Walks up from the label through its parents to the first view with a click listener,
        // which is the tile. generateSequence stops when a parent is not a View.
        viewsWithText(content, "Design").single().let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.hasOnClickListeners() } }.performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertEquals("topic/design", opened.getStringExtra(SectionActivity.EXTRA_SECTION_ID))
        // what the tile holds goes with it: the section screen's title and the section's kind
        assertEquals(listOf("Design", "topic", "flipboard"), listOf(SectionActivity.EXTRA_TITLE, SectionActivity.EXTRA_FEED_TYPE, SectionActivity.EXTRA_SERVICE).map { opened.getStringExtra(it) })
    }

    @Test
    fun backReturnsToTheFirstPageBeforeLeaving() {
        val home = launchHome()
        pager(home).currentItem = 2
        // a page with items is first taken back to its top, then home goes back to its first page
        repeat(2) { if (pager(home).currentItem != 0) home.onBackPressed() }
        assertEquals(0, pager(home).currentItem)
        assertFalse(home.isFinishing)
        // From the first page back leaves home. Up to two presses are allowed, and each one runs
        // only while home is not yet finishing.
        repeat(2) { if (!home.isFinishing) home.onBackPressed() }
        assertTrue(home.isFinishing)
    }
}
