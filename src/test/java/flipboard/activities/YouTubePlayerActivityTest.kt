/*
 * Checks that a YouTube feed item opened through FullscreenVideoLauncher ends up in
 * YouTubePlayerActivity. The shared helper loads a section through the flap server rule and waits
 * on the main thread until item v3 arrives. It then launches the item from a bare host activity
 * and builds the started screen from the captured intent, returning the fragment in its video
 * container. The two tests differ only in whether a package named for the YouTube app is installed
 * in the shadow package manager before the helper runs.
 */
package flipboard.activities

import android.app.Activity
import android.app.Application
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import flapserver.FlapServerRule
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.SectionLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import torrilia.FullscreenVideoLauncher
import testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class YouTubePlayerActivityTest {
    @get:Rule
    val flap = FlapServerRule()

    /** Opens the section's YouTube item as a feed does; returns the player fragment of the screen that came up. */
    private fun openYouTubeItem(): YouTubePlayerSupportFragment {
        val section = FlipboardManager.instance.user.getSectionById("topic/video", "topic", "Video", "flipboard", null, false)
        SectionLoader.load(section, false, false)
        // The load runs in the background, so the main thread is idled until the item appears; the
        // force unwrap on the next line relies on this wait.
        idleUntil { section.findItemById("v3") != null }
        val item = section.findItemById("v3")!!
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        FullscreenVideoLauncher.launch(host, section.sectionId, null, item.idString, item, item.videoUrl, "feed", true, false)
        // Robolectric only records the start request, so the intent is read back here and the
        // player screen is built from it by hand two lines below.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(YouTubePlayerActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(YouTubePlayerActivity::class.java, intent).setup().get()
        return activity.supportFragmentManager.findFragmentById(R.id.video_container) as YouTubePlayerSupportFragment
    }

    @Test
    fun youTubeItemPlaysInTheYouTubePlayer() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.google.android.youtube" })
        val player = openYouTubeItem().player!!
        assertEquals("yt-talk-1", player.videoId)
        assertEquals(listOf(8, 4), player.fullscreenFlags)
        // The enter usage event for v3 reaches the server only after the main thread has run, so
        // the test polls the recorded events until one matches.
        idleUntil { flap.server.usageEvents.any { it.contains("\"event_action\":\"enter\"") && it.contains("\"item_id\":\"v3\"") } }
    }

    @Test
    fun withoutTheYouTubeAppItOffersToInstallIt() {
        assertNull(openYouTubeItem().player)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
