package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flapserver.FlapServerRule
import flintserver.FlintServerRule
import flipboard.core.R
import flipboard.gui.TvPlayerControlView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import torrilia.FullscreenVideoLauncher
import testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class TvVideoActivityTest {
    @get:Rule
    val flap = FlapServerRule()

    @get:Rule
    val flint = FlintServerRule()

    private fun loadedVideoSection(): Section {
        val section = FlipboardManager.instance.user.getSectionById("topic/video", "topic", "Video", "flipboard", null, false)
        SectionLoader.load(section, false, false)
        idleUntil { section.getItems().isNotEmpty() }
        return section
    }

    /** Opens the item's video the way a section feed does; returns the intent of the screen it starts. */
    private fun launch(section: Section, itemId: String): Intent? {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val item = section.findItemById(itemId)!!
        FullscreenVideoLauncher.launch(host, section.sectionId, null, item.idString, item, item.videoUrl, "feed", true, false)
        return shadowOf(host).nextStartedActivity
    }

    @Suppress("UNCHECKED_CAST")
    private fun rowTitles(list: RecyclerView): List<String> = (0 until list.adapter!!.itemCount).map { position ->
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        val row = holder.itemView
        (row.findViewById<TextView>(R.id.tv_video_title) ?: row.findViewById(R.id.tv_player_item_video_title)
            ?: row.findViewById(R.id.tv_player_feed_header_title) ?: row as TextView).text.toString()
    }

    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.tv_video_fullscreen_title).text.toString()

    @Test
    fun playsSectionVideoWithTheFollowingOnesMovesOnAndReportsProgress() {
        val section = loadedVideoSection()
        val controller = Robolectric.buildActivity(TvVideoActivity::class.java, launch(section, "v1")).setup()
        val activity = controller.get()
        val list = activity.findViewById<ViewGroup>(R.id.tv_video_feed_container).getChildAt(0) as RecyclerView
        // the current video, the header, then the playable videos after it: the YouTube video, the
        // one without a URL and the paid one are left out; the section's next page, loaded as the
        // list nears its end, adds the grouped video
        idleUntil { list.adapter!!.itemCount == 4 }
        assertEquals(listOf("Blue skies ahead", "More from Video", "Standing tall", "Blue again"), rowTitles(list))

        // it plays to the end; each quarter mark is reported once
        idleUntil { flap.server.usageEvents.any { it.contains("\"progress\":100") } }
        assertEquals(5, flap.server.usageEvents.count { it.contains("video_progress") && it.contains("\"item_id\":\"v1\"") })

        // next, in the same screen, and the first video's playing is reported
        activity.findViewById<TvPlayerControlView>(R.id.tv_video_player_control_view).show()
        activity.findViewById<Button>(R.id.tv_player_control_next).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TvVideoActivity::class.java.name, next.component!!.className)
        controller.newIntent(next)
        assertEquals("Standing tall", title(activity))
        idleUntil { flap.server.usageEvents.any { it.contains("video_played") && it.contains("\"item_id\":\"v1\"") } }

        // previous: back to the first
        activity.findViewById<TvPlayerControlView>(R.id.tv_video_player_control_view).show()
        activity.findViewById<Button>(R.id.tv_player_control_previous).performClick()
        controller.newIntent(shadowOf(activity).nextStartedActivity)
        assertEquals("Blue skies ahead", title(activity))
        controller.pause().stop().destroy()
    }

    @Test
    fun videoWithoutPlayableUrlOpensNothing() {
        val section = loadedVideoSection()
        assertNull(launch(section, "v4"))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertFalse(FullscreenVideoLauncher.launch(host, section.sectionId, null, "v5", section.findItemById("v5"), null, "feed", true, false))
    }

    @Test
    fun prerollOfTheSectionsAdUnitPlaysTheAdServersVastAdThenTheVideo() {
        // the section's ad unit comes with its feed (its ad hints); no override is set
        val section = loadedVideoSection()
        assertEquals("video-preroll", section.meta.adHints?.gamAdUnit?.unit_id)
        val controller = Robolectric.buildActivity(TvVideoActivity::class.java, launch(section, "v1")).setup()
        // the ad tag's VAST ad plays first: its impression and tracking reach the ad server
        idleUntil { "/track/preroll/complete" in flint.server.tracked }
        assertEquals(listOf("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete").map { "/track/preroll/$it" },
            flint.server.tracked)
        // then the video
        idleUntil { flap.server.usageEvents.any { it.contains("video_progress") && it.contains("\"item_id\":\"v1\"") } }
        controller.pause().stop().destroy()
    }
}
