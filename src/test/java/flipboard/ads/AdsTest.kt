/*
 * Exercises AdManager2 end to end against the flint and flap server rules. Ads are requested for
 * one section and waited for on the main thread, and the manager records each one by position in a
 * sorted map that it both reads and writes through the two lambdas given in setUp. Each test
 * depends on setUp's order: the rules first, then the screen, then the fetched config with pacing
 * 3 and 5, then a view tree and a floater manager. Later ads need onAdSlotPassed between requests.
 * The tests then read back what the servers recorded: queries, impressions, clicks, metrics,
 * tracked paths and ad reports.
 */
package flipboard.ads

import adquery.AdQueryConfig
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import flapserver.FlapServerRule
import flintserver.FlintServerRule
import flipboard.activities.FlipboardActivity
import flipboard.activities.TvVideoActivity
import flipboard.core.R
import flipboard.gui.HomescreenMraidAdView
import flipboard.gui.PersistentVideoAdView
import flipboard.gui.StickyFloaterManager
import flipboard.service.AdLogger
import flipboard.service.AdManager2
import flipboard.service.ConfigManager
import flipboard.service.FlintOverrides
import flipboard.service.Section
import java.util.TreeMap
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Gives the tests a concrete FlipboardActivity to build and to show ads on.
     */
    class Screen : FlipboardActivity()

    @get:Rule
    val flint = FlintServerRule()

    @get:Rule
    val flap = FlapServerRule()

    private lateinit var activity: Screen
    /**
     * Built directly rather than loaded; its id topic/ads is what the ad query's feed_id and the
     * ad report's section must echo.
     */
    private val section = Section("topic/ads", null, "Ads", null, null, false)
    /**
     * Keyed by feed position, kept sorted by TreeMap; its size counts the ads placed so far, which
     * most waits below poll.
     */
    private val placed = TreeMap<Int, AdLogger.AdHolder>()
    private lateinit var floaters: StickyFloaterManager
    private lateinit var adManager: AdManager2

    @Before
    fun setUp() {
        // after the rules, so that the screen's first requests go to the stand-ins
        activity = Robolectric.buildActivity(Screen::class.java).setup().get()
        // config.json as the flap stand-in serves it, with the ad pacing
        waitFor { ConfigManager.getConfig().refetchSectionsAndConfigJSONBackgroundDuration == 3600L }
        // Set only after the wait, so the object changed is the fetched config; the first ad then
        // takes 3 and the second 5, as the first test checks.
        ConfigManager.getConfig().adPacingNGL = listOf(3, 5)
        val recycler = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        val container = FrameLayout(activity).apply { addView(recycler) }
        // A fixed 720 by 1280 size gives the container real bounds for the recycler and the
        // floaters laid over it.
        activity.setContentView(container, ViewGroup.LayoutParams(720, 1280))
        floaters = StickyFloaterManager(container, recycler)
        // the feed's part: an ad is placed at its position
        adManager = AdManager2(activity, false, -1, AdQueryConfig(), { placed }) { placed[it.ad.position] = it }
    }

    /** Runs the main thread until [done], while the requests go on in the background. */
    private fun waitFor(done: () -> Boolean) = idleUntil(condition = done)

    /**
     * Passes nextPartitionIndex minus one and nextPartitionIndex itself, then Int.MAX_VALUE and
     * 10, so requestAd(9) sends 8 and 9; isFirstPartition is false only for the later video
     * requests.
     */
    private fun requestAd(nextPartitionIndex: Int, isFirstPartition: Boolean = true) =
        adManager.requestAd(section, "topic/ads", nextPartitionIndex - 1, nextPartitionIndex, Int.MAX_VALUE, 10, isFirstPartition, floaters, null, null)

    /**
     * Takes one named field from each recorded request, null where it is missing; single() fails
     * the test if a field was sent more than once.
     */
    private fun fields(list: List<Map<String, List<String>>>, name: String) = list.map { it[name]?.single() }

    @Test
    fun sectionPageAdsArePlacedAtTheConfigPacingAndTheirImpressionsReachTheAdServer() {
        requestAd(3)
        waitFor { placed.size == 1 }
        // single() also proves that one slot led to exactly one ad query.
        val query = flint.server.queries.single()
        assertEquals("topic/ads", query["feed_id"]?.single())
        assertEquals("true", query["ngl"]?.single())
        // The first slot is sent as ad_position=1 in the custom parameters.
        assertTrue(query["cust_params"]!!.single().contains("ad_position=1"))
        val native = placed.getValue(3).ad
        // Key 3 and min_items_before_shown 3 both match the first pacing value.
        assertEquals(3, native.min_items_before_shown)

        // the feed shows it
        adManager.trackImpression(native, native.impression_tracking_urls, AdLogger.Event.IMPRESSION)
        waitFor { flint.server.impressions.size == 1 && flint.server.tracked.isNotEmpty() }
        assertEquals(listOf("imp-1"), fields(flint.server.impressions, "impression_value"))
        assertEquals(listOf("impression"), fields(flint.server.impressions, "impression_event"))
        assertEquals(listOf("/track/native/impression"), flint.server.tracked)

        // the next slot gets the second pacing
        adManager.onAdSlotPassed()
        requestAd(9)
        waitFor { placed.size == 2 }
        assertEquals(5, placed.getValue(9).ad.min_items_before_shown)
        // The second ad is an MRAID one, which is why the next test repeats the same two requests
        // to reach it.
        assertTrue(placed.getValue(9).mraidView is HomescreenMraidAdView)
    }

    @Test
    fun mraidAdBindsToItsViewAndReportsItsImpressionAndViewTime() {
        flint.server.queries.clear()
        requestAd(3)
        waitFor { placed.size == 1 }
        adManager.onAdSlotPassed()
        requestAd(9)
        waitFor { placed.size == 2 }
        val view = placed.getValue(9).mraidView as HomescreenMraidAdView
        // The view reports through the manager it is given; setActive true then false gives it one
        // showing, after which an impression and a viewed metric are expected.
        view.adManager = adManager
        // MRAID ads run as web content, so JavaScript must be on in the ad's WebView.
        assertTrue(view.findViewById<flipboard.mraid.MraidView>(R.id.homescreen_mraid_ad_container).webView.settings.javaScriptEnabled)
        view.setActive(true)
        view.setActive(false)
        waitFor { fields(flint.server.impressions, "impression_value") == listOf("imp-2") && "mraid-viewed" in fields(flint.server.metrics, "metric_value") }
        waitFor { "/track/mraid/impression" in flint.server.tracked }
    }

    /**
     * Places the first two ads at 3 and 9 (3 + i * 6 for i = 0 and 1), passing each slot, then
     * asks for slot 15 with isFirstPartition false; that third ad is expected to be a
     * PersistentVideoAdView.
     */
    private fun videoAd(): PersistentVideoAdView {
        repeat(2) { i ->
            requestAd(3 + i * 6)
            waitFor { placed.size == i + 1 }
            adManager.onAdSlotPassed()
        }
        requestAd(15, isFirstPartition = false)
        waitFor { placed.size == 3 }
        return placed.getValue(15).view as PersistentVideoAdView
    }

    @Test
    fun videoAdFloatsOverTheFeedAndTracksItsClickAndViewTime() {
        val view = videoAd()
        // The video ad is not in the recycler: its parent is the container set as content in
        // setUp, which the floater manager holds.
        assertEquals(activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0), view.parent)
        assertEquals("The new electric bike", view.findViewById<TextView>(R.id.persistent_video_ad_caption).text.toString())
        // The call-to-action click is expected back as click-3, the third ad's value, plus a
        // tracked click path.
        view.findViewById<TextView>(R.id.persistent_video_ad_cta).performClick()
        view.setActive(true)
        view.setActive(false)
        waitFor { fields(flint.server.clicks, "click_value") == listOf("click-3") && "video-viewed" in fields(flint.server.metrics, "metric_value") }
        waitFor { "/track/video/click" in flint.server.tracked }
    }

    @Test
    fun tappedVideoAdPlaysFullScreenFromWhereItStoodAndHandsBackWhereItEnded() {
        val view = videoAd()
        val inline = view.findViewById<PlayerView>(R.id.persistent_video_ad_video_player_view).player!!
        view.setActive(true)
        // Lets the inline player run past 300 ms so the hand-over carries a non-zero position.
        waitFor { inline.currentPosition > 300 }
        val video = view.findViewById<android.view.View>(R.id.persistent_video_ad_video_container)
        video.performClick()
        // The fullscreen screen is started for a result; its intent carries the seek position and
        // the impressions already fired, and both must come back.
        val launch = shadowOf(activity).nextStartedActivityForResult.intent
        val position = launch.getIntExtra("vast_seek_to", 0)
        val fired = launch.getBooleanArrayExtra("video_fired_imp")!!
        assertTrue(position > 300 && fired[0])
        // the player screen, under the ad's title, goes on from there to the ad's end
        val player = Robolectric.buildActivity(TvVideoActivity::class.java, launch).setup().get()
        assertEquals("Ride the new electric bike", player.findViewById<TextView>(R.id.tv_video_fullscreen_title).text.toString())
        val exo = player.findViewById<PlayerView>(R.id.tv_video_playerView).player!!
        // The fullscreen player starts at or after the handed position, not at zero.
        assertTrue(exo.currentPosition >= position)
        waitFor { exo.playbackState == Player.STATE_ENDED }
        player.findViewById<android.view.View>(R.id.tv_video_back_button).performClick()
        // The back button sets the result: completed, the end position past the start, and the
        // same fired flags.
        val result = shadowOf(player).resultIntent
        assertTrue(result.getBooleanExtra("result_data_playback_completed", false))
        assertTrue(result.getIntExtra("vast_seek_to", 0) > position)
        assertTrue(result.getBooleanArrayExtra("video_fired_imp")!!.contentEquals(fired))
        // the inline ad goes on from where the player ended
        shadowOf(activity).receiveResult(launch, shadowOf(player).resultCode, result)
        assertTrue(inline.currentPosition > position)
    }

    @Test
    fun videoAdWatchedToItsEndFullScreenLetsTheFeedPlaceItsNextAd() {
        videoAd().findViewById<android.view.View>(R.id.persistent_video_ad_video_container).performClick()
        val launch = shadowOf(activity).nextStartedActivityForResult.intent
        val player = Robolectric.buildActivity(TvVideoActivity::class.java, launch).setup().get()
        val exo = player.findViewById<PlayerView>(R.id.tv_video_playerView).player!!
        waitFor { exo.playbackState == Player.STATE_ENDED }
        player.findViewById<android.view.View>(R.id.tv_video_back_button).performClick()
        shadowOf(activity).receiveResult(launch, shadowOf(player).resultCode, shadowOf(player).resultIntent)
        // After the video was watched to its end, the next slot at 21 (15 + 6) must still be
        // filled, making four ads.
        adManager.onAdSlotPassed()
        requestAd(21, isFirstPartition = false)
        waitFor { placed.size == 4 }
    }

    @Test
    fun adOverrideTypedInItsDialogServesTheNamedSeedAd() {
        // The override is global state, so the finally block clears it to keep later tests from
        // getting the seed ad.
        try {
            FlintOverrides.showAdOverrideDialog(activity) {}
            // Idles the main looper so the dialog is showing before it is looked up.
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.dialog_edit_text_input)!!.setText("fl-103")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            requestAd(3)
            waitFor { placed.size == 1 }
            // The typed id goes out as ad_override, and the ad that comes back carries the same
            // flint_ad_id.
            assertEquals("fl-103", flint.server.queries.single()["ad_override"]?.single())
            assertEquals("fl-103", placed.getValue(3).ad.flint_ad_id)
        } finally {
            FlintOverrides.adOverride = null
        }
    }

    @Test
    fun reportingAnAdSendsTheReasonAndUploadsTheScreenshot() {
        val view = videoAd()
        view.findViewById<android.view.View>(R.id.persistent_video_ad_overflow).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog()
        // Collects every TextView in the sheet depth first, so the scam row can be found by its
        // string.
        val rows = sheet.findViewById<ViewGroup>(android.R.id.content).let { root ->
            val all = mutableListOf<TextView>()
            fun walk(v: android.view.View) { if (v is TextView) all += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
            walk(root)
            all
        }
        (rows.first { it.text == activity.getString(R.string.ad_reporting_scam) }.parent as android.view.View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { flap.server.adReportUploads.isNotEmpty() }
        val report = flap.server.adReports.single()
        // The scam reason is sent as type fake, along with query id 3 and the section id.
        assertEquals("fake", report["type"]?.single())
        assertEquals("3", report["queryId"]?.single())
        assertEquals("topic/ads", report["section"]?.single())
        val upload = flap.server.adReportUploads.single()
        assertTrue(upload.contains("screenshot.jpg") && upload.contains("ad-103"))
    }

    @Test
    fun withTheAdServerDownTheFeedGoesOnWithoutAds() {
        flint.server.down = true
        requestAd(3)
        // Gives the failing request time to end in the background before idling and checking that
        // nothing was placed.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(placed.isEmpty())
        // the feed asks again at its next page, and gets its ad once the server is back
        flint.server.down = false
        // The request is repeated on each poll, so whichever try comes after the server is back
        // places the ad.
        waitFor {
            requestAd(3)
            placed.size == 1
        }
    }
}
