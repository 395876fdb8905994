package flipboard.gui.section.item

import android.app.Activity
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.flipboard.networking.flap.response.Image
import flapserver.FlapServerRule
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import flipboard.service.Section
import flipboard.service.userSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import torrilia.HelpNavigator
import testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class ItemViewsTest {
    @get:Rule
    val flap = FlapServerRule()

    private val section = Section("topic/news", "topic", "News", "flipboard", null, false)

    private fun post(width: Int, height: Int) = FeedItem("post").apply {
        title = "A headline"
        description = "What happened, told in a few words."
        if (width > 0) image = Image(largeURL = "http://localhost/i.png", originalWidth = width, originalHeight = height)
    }

    /** Lays [item] out in a [width] x [height] tablet post view; returns its image view. */
    private fun tabletImage(item: FeedItem, width: Int, height: Int, fullBleed: Boolean = false): View {
        val view = TabletPostItemView(ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.Theme_Flipboard))
        view.mustFullBleed = fullBleed
        view.bindItem(section, section, item)
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        return view.findViewById(R.id.item_post_tablet_image)
    }

    @Test
    fun tabletPostPicksItsLayoutFromTheImageAndTheSpace() {
        val padding = ApplicationProvider.getApplicationContext<android.content.Context>().resources.getDimensionPixelSize(R.dimen.item_space)
        // a wide image leaving much room for text goes on top, across the content
        val top = tabletImage(post(1200, 600), 1000, 1400)
        assertEquals(padding, top.top)
        assertEquals(1000 - 2 * padding, top.width)
        // a tall image goes beside the excerpt, at the end, below the title
        val right = tabletImage(post(600, 1200), 1000, 1400)
        assertTrue(right.left > 500 && right.top > padding)
        // a content area far wider than the image's shape: the image runs the full height at the end
        val fullHeight = tabletImage(post(600, 1200), 2000, 500)
        assertTrue(fullHeight.left > 1000)
        assertEquals(padding, fullHeight.top)
        // full bleed covers the edges, padding included
        val bleed = tabletImage(post(1200, 600), 1000, 1400, fullBleed = true)
        assertEquals(0, bleed.left)
        assertEquals(0, bleed.top)
        // no image, or one of no size: nothing is shown for it
        assertEquals(0, tabletImage(post(0, 0), 1000, 1400).width)
        assertEquals(0, tabletImage(post(1200, 0), 1000, 1400).width)
    }

    @Test
    fun rateMeOpensTheStoreOrOffersSupport() {
        // the rating page comes with the config from the flap server
        idleUntil { ConfigManager.getConfig().appRatingURL != null }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun card() = LayoutInflater.from(activity).inflate(R.layout.item_rate_me, null) as RateMeItemView

        val accepted = card()
        accepted.findViewById<View>(R.id.rate_me_yes_button).performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(ConfigManager.getConfig().appRatingURL, store.dataString)
        assertEquals("yes", userSettings.getString("rate_state", null))

        val denied = card()
        denied.findViewById<View>(R.id.rate_me_no_button).performClick()
        assertEquals("no", userSettings.getString("rate_state", null))
        val support = denied.findViewById<View>(R.id.rate_me_support_button)
        assertEquals(View.VISIBLE, support.visibility)
        support.performClick()
        assertEquals("layout", HelpNavigator.lastOpenedFrom)
    }

    @Test
    fun statusTextSizeFollowsTheAreaItHas() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val density = activity.resources.displayMetrics.density
        fun textSize(text: String, widthDp: Int, heightDp: Int): Float {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_status, null) as StatusItemView
            view.bindItem(section, section, FeedItem("status").apply { this.text = text; plainText = text })
            view.measure(View.MeasureSpec.makeMeasureSpec((widthDp * density).toInt(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((heightDp * density).toInt(), View.MeasureSpec.EXACTLY))
            return view.findViewById<android.widget.TextView>(R.id.status_text).textSize
        }
        fun size(id: Int) = activity.resources.getDimensionPixelSize(id).toFloat()
        // large text needs room for it and more than 400 x 400 dp
        assertEquals(size(R.dimen.section_status_text_large), textSize("Hello there", 900, 1200), 0.5f)
        assertEquals(size(R.dimen.section_status_text_normal), textSize("Hello there", 300, 300), 0.5f)
        // a long text that does not fit at the normal size takes the small one
        assertEquals(size(R.dimen.section_status_text_small), textSize("word ".repeat(400), 300, 300), 0.5f)
    }
}
