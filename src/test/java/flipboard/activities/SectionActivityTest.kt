/*
 * Robolectric tests, with native graphics, that open SectionActivity against two local server
 * rules and check feed rendering, paging, ad placement, a floating video ad and where taps lead.
 * The Flint rule's server is read for ad queries, impressions and tracking. The flap rule serves
 * content and config. open() starts from a plain host activity, follows ItemLinkOpener, and builds
 * SectionActivity from the intent that was started. The helpers walk the view tree: texts gathers
 * shown TextView text, find returns the first descendant of a type, and list returns the section's
 * RecyclerView. Loading is asynchronous, so most checks wait with idleUntil or idleUntilValue.
 */
package flipboard.activities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.composeBridge.ComposeBridgeActivity
import flapserver.FlapServerRule
import flintserver.FlintServerRule
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.core.R
import flipboard.gui.PersistentVideoAdView
import flipboard.model.FeedSectionLink
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.ItemLinkOpener
import flipboard.gui.section.FriendAvatarsView
import flipboard.gui.section.item.CardCarouselPager
import flipboard.gui.section.item.PaginatedMagazineTile
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.TabletPostItemView
import flipboard.service.ConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import testing.idleUntil
import testing.idleUntilValue
import testing.viewWithText
import testing.descendants

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SectionActivityTest {
    /**
     * A concrete FlipboardActivity to launch the section from.
     */
    class Host : FlipboardActivity()

    @get:Rule
    val flint = FlintServerRule()

    @get:Rule
    val flap = FlapServerRule()

    /** Opens the section the way a link to it does (ItemLinkOpener), once config.json is in. */
    private fun open(remoteId: String, title: String, feedType: String? = null): SectionActivity {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        /**
         * Ad placement reads adPacingNGL, so the section is opened only once that list is filled.
         */
        idleUntil { ConfigManager.getConfig().adPacingNGL.isNotEmpty() }
        /**
         * feedType stays null for topics; the custom feed test passes "board".
         */
        ItemLinkOpener.fromLink(FeedSectionLink().apply { remoteid = remoteId; this.title = title; this.feedType = feedType }).open(host, "test")
        /**
         * The opener only starts an intent on the host; the SectionActivity is built from that
         * intent here.
         */
        return Robolectric.buildActivity(SectionActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /**
     * shownOnly = true skips hidden views, so text in rows off screen or gone does not count.
     */
    private fun texts(view: View): List<String> = view.descendants(shownOnly = true).filterIsInstance<TextView>().map { it.text.toString() }

    private fun <T : View> find(view: View, type: Class<T>): T? = view.descendants().filterIsInstance(type).firstOrNull()

    /**
     * The section's list must be a RecyclerView somewhere under fragment_container; the !! fails
     * the test if it is not.
     */
    private fun list(activity: SectionActivity) = find(activity.findViewById(R.id.fragment_container), RecyclerView::class.java)!!

    /** A tall screen, so that the screenshot shows a row of each view. */
    @Test
    @Config(qualifiers = "w411dp-h1900dp")
    fun sectionFromTheStandInShowsItsItemsLoadsItsNextPageAndPlacesAnAd() {
        val activity = open("topic/culture", "Culture")
        assertEquals("Culture", activity.getFLToolbar().title)
        val list = list(activity)
        // the first page of 7 items, then the next page of 4 once the list's end is near
        idleUntil { activity.getSection()!!.getItems().size == 11 }
        // the ad server's ad, placed after the first 3 items (config.json's adPacingNGL)
        assertTrue(flint.server.queries.any { it["feed_id"]?.single() == "topic/culture" })
        // Row 3 is where the ad goes, so scrolling there lets it bind and be seen.
        list.scrollToPosition(3)
        idleUntil { "Concert tickets, two for one" in texts(list) }
        idleUntil { flint.server.impressions.isNotEmpty() }
        // each item type with its view (see the README)
        list.scrollToPosition(0)
        // Drains the looper so that the rows at the top are rebound before the view types are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        // The class's simple name is the failure message, so a missing view type is named.
        for (view in listOf(StatusItemView::class.java, TabletPostItemView::class.java, FriendAvatarsView::class.java, PostItemEnumeratedView::class.java, PaginatedMagazineTile::class.java, RateMeItemView::class.java, CardCarouselPager::class.java)) assertTrue(view.simpleName, find(list, view) != null)

        // Draws the whole window into an ARGB_8888 bitmap and writes it as a PNG, a lossless
        // format that ignores the quality argument of 100.
        val screen = activity.window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        File("target/section-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun videoAdFloatsShownOverItsRow() {
        val activity = open("topic/culture", "Culture")
        val list = list(activity)
        // down the list: the next page loads as its end nears
        idleUntil {
            // Each pass scrolls to the current last row, which brings the end near and lets the
            // next page load, until 11 items are in.
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            activity.getSection()!!.getItems().size == 11
        }
        // the ad server's second ad, a video ad, goes 5 items after the first (row 9) and floats over
        // that row while the list shows it
        list.scrollToPosition(9)
        val ad = idleUntilValue {
            // Moving down one pixel and back fires the list's scroll callbacks while leaving it
            // where it was, so the floating ad can update its placement.
            list.scrollBy(0, 1)
            list.scrollBy(0, -1)
            // takeIf yields null until the ad is fully opaque, so the wait continues while it is
            // still fading in.
            find(activity.window.decorView, PersistentVideoAdView::class.java)?.takeIf { it.alpha == 1f }
        }
        assertEquals(View.VISIBLE, ad.visibility)
        assertTrue("Summer festival passes" in texts(ad))
        // placed while its page is shown, it plays at once
        val player = ad.findViewById<PlayerView>(R.id.persistent_video_ad_video_player_view).player!!
        // A position past 0 shows that playback has actually advanced.
        idleUntil { player.currentPosition > 0 }
    }

    @Test
    fun tappingAnArticleOpensItInTheDetailScreen() {
        val activity = open("topic/culture", "Culture")
        val list = list(activity)
        // c2, the section's second item, is an article
        idleUntil { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        // The detail screen gets the item's id and the section's id as extras.
        assertEquals(DetailActivity::class.java.name, started.component!!.className)
        assertEquals("c2", started.getStringExtra("extra_current_item"))
        assertEquals("topic/culture", started.getStringExtra("sid"))
    }

    @Test
    fun aFollowDiscoveryItemOffersItsTopicsToFollow() {
        val list = list(open("topic/nature", "Nature"))
        idleUntil { find(list, FollowDiscoveryListView::class.java) != null }
        assertTrue(texts(list).containsAll(listOf("Birds", "Rivers")))
    }

    @Test
    fun tappingAMagazineTileOpensItsSectionWhichEmptyShowsTheEmptyMagazine() {
        val culture = open("topic/culture", "Culture")
        val list = list(culture)
        // the row of magazines (Weekend Reads, then the empty Gadgets), scrolled to
        idleUntilValue { list.descendants().firstOrNull { it is PaginatedMagazineTile && "Gadgets" in texts(it) }.also { if (it == null) list.scrollBy(0, 100) } }.performClick()
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(culture).nextStartedActivity).setup().get()
        assertEquals("magazine/2", activity.getSection()!!.getRemoteId())
        assertEquals("Gadgets", activity.getFLToolbar().title)
        idleUntil { activity.getString(R.string.empty_magazine_title) in texts(activity.window.decorView) }
        // The empty magazine's list has no rows, while its empty-state title is shown.
        assertEquals(0, list(activity).adapter!!.itemCount)
    }

    @Test
    fun anItemOfTheUsersCustomFeedOffersTuningInItsOverflow() {
        val activity = open("board/1", "My Tech", "board")
        // Waits until a post row in the tablet layout has been bound.
        val post = idleUntilValue { find(list(activity), TabletPostItemView::class.java) }
        post.findViewById<View>(R.id.item_post_tablet_overflow_button).performClick()
        // The overflow button opens a dialog; the click goes to the parent of the view with the
        // tuning text.
        val tune = ShadowDialog.getLatestDialog().window!!.decorView.viewWithText(activity.getString(R.string.tune_custom_feed))!!
        (tune.parent as View).performClick()
        val tuning = shadowOf(activity).nextStartedActivity
        // The tuning screen gets the section's id and the item's id.
        assertEquals(listOf("board/1", "t1"), listOf("extra_section_id", "extra_item_id").map { tuning.getStringExtra(it) })
        val screen = Robolectric.buildActivity(ComposeBridgeActivity::class.java, tuning).setup().get()
        // Comparing pairs checks the screen name and that the screen stays open in a single
        // assertion.
        assertEquals("compose_bridge_customfeedstuning" to false, screen.getScreenName() to screen.isFinishing)
    }
}
