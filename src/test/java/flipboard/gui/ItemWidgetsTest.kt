package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import flipboard.core.R
import flipboard.gui.section.item.PaginatedMagazineTile
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.flipboardSettings
import toc.MagazineGridItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ItemWidgetsTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun CarouselIndicator.measured(): Pair<Int, Int> {
        measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST))
        return measuredWidth to measuredHeight
    }

    @Test
    fun indicatorIsABarForTheLineStyleAndDotsOtherwise() {
        val carousel = CarouselView(context)
        val bar = CarouselIndicator(context, "line", carousel).apply { setIndicatorCount(4) }
        // The bar fills the width; it is only its 2 dp stroke high.
        assertEquals(1000 to 2, bar.measured())
        // Four 6 dp dots with 16 dp between them, 14 dp above and below; a bar made before changes none of it.
        val dots = CarouselIndicator(context, "dots", carousel).apply { setIndicatorCount(4) }
        assertEquals(4 * 6 + 3 * 16 to 6 + 2 * 14, dots.measured())
        dots.setIndicatorCount(0)
        assertEquals(0 to 0, dots.measured())
    }

    private fun tile(item: FeedItem) = (LayoutInflater.from(context).inflate(R.layout.paginated_magazine_tile, null) as PaginatedMagazineTile).apply { setItem(item) }

    @Test
    fun magazineTileFollowsItsMagazineAndShowsItsSponsor() {
        val item = FeedItem().apply {
            title = "Cooking"
            authorDisplayName = "Ada"
            section = FeedSectionLink().apply { remoteid = "flipboard/magazine/cooking"; feedType = "magazine" }
        }
        val page = tile(item)
        val follow = page.followButton
        assertEquals("Follow", follow.text)
        assertEquals("By Ada", page.findViewById<TextView>(R.id.sub_title).text)
        assertEquals(View.GONE, page.findViewById<View>(R.id.promoted_label).visibility)
        follow.performClick()
        assertEquals("Following", follow.text)
        follow.performClick()
        assertEquals("Follow", follow.text)

        item.isSponsored = true
        item.reason = FeedItem.Reason().apply { text = "Promoted by Ada" }
        val sponsored = tile(item).findViewById<TextView>(R.id.promoted_label)
        assertEquals(View.VISIBLE to "Promoted by Ada", sponsored.visibility to sponsored.text.toString())

        flipboardSettings.edit().putBoolean("follow_button_hidden", true).commit()
        assertEquals(View.GONE, tile(item).followButton.visibility)
    }

    @Test
    fun magazineTileShowsOwnerAndPrivacyOnlyWithDetails() {
        val tile = MagazineTileView(context)
        fun shown(id: Int) = tile.findViewById<View>(id).visibility == View.VISIBLE
        val subtitle = tile.findViewById<TextView>(R.id.magazine_tile_subtitle)
        val theirs = Magazine().apply { title = "Travel"; ownerid = "42"; authorDisplayName = "Ada"; magazineVisibility = "private" }
        tile.bindGridItem(MagazineGridItem.MagazineItem(theirs), true, false, 0)
        assertEquals(listOf(true, true, false), listOf(R.id.magazine_tile_type_icon, R.id.magazine_tile_private_icon, R.id.magazine_tile_options).map(::shown))
        assertEquals("By Ada", subtitle.text.toString())
        val mine = Magazine().apply { title = "Mine"; ownerid = FlipboardManager.instance.user.uid }
        tile.bindGridItem(MagazineGridItem.MagazineItem(mine), true, true, 0)
        assertEquals(listOf(false, false, true), listOf(R.id.magazine_tile_type_icon, R.id.magazine_tile_private_icon, R.id.magazine_tile_options).map(::shown))
        assertEquals("", subtitle.text.toString())
        tile.bindGridItem(MagazineGridItem.MagazineItem(theirs), false, false, 0)
        assertEquals(listOf(false, false), listOf(R.id.magazine_tile_type_icon, R.id.magazine_tile_private_icon).map(::shown))
        // The tile is square at the width it is given.
        tile.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        assertEquals(300 to 300, tile.measuredWidth to tile.measuredHeight)
    }
}
