package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import kotlin.math.min

/**
 * A row of pages that the user swipes through one at a time (such as a group of magazine tiles,
 * [flipboard.gui.section.item.PaginatedMagazineTile]); its [indicator] follows the scroll.
 */
class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    /** A page that sizes its card to the carousel and fades as it moves away from the middle. */
    interface CarouselItem {
        fun setSize(width: Int, height: Int)

        /** The page's distance from the shown position, in pages: 0 when shown, 1 one page to the right. */
        fun applyScrollOffset(scrollOffset: Float)
    }

    private val pages = ArrayList<View>()

    var indicator: CarouselIndicator? = null
        set(value) {
            field = value
            value?.setIndicatorCount(pages.size)
        }

    init {
        adapter = object : PagerAdapter() {
            override fun getCount() = pages.size

            override fun isViewFromObject(view: View, page: Any) = view === page

            override fun getItemPosition(page: Any) = pages.indexOf(page).takeIf { it >= 0 } ?: POSITION_NONE

            override fun instantiateItem(container: ViewGroup, position: Int): Any = pages[position].also { container.addView(it) }

            override fun destroyItem(container: ViewGroup, position: Int, page: Any) = container.removeView(page as View)
        }
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                indicator?.setScrollPosition(position, positionOffset)
                pages.forEachIndexed { index, page -> (page as? CarouselItem)?.applyScrollOffset(index - position - positionOffset) }
            }
        })
    }

    fun setPages(views: List<View>) {
        pages.clear()
        pages.addAll(views)
        adapter?.notifyDataSetChanged()
        indicator?.setIndicatorCount(pages.size)
        pages.forEachIndexed { index, page -> (page as? CarouselItem)?.applyScrollOffset((index - currentItem).toFloat()) }
    }

    /** Whether [index] names one of the pages. */
    fun isPageValid(index: Int) = index in pages.indices

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A card takes two thirds of the width, at most half the height.
        val width = MeasureSpec.getSize(widthMeasureSpec) * 2 / 3
        val height = min(width, MeasureSpec.getSize(heightMeasureSpec) / 2)
        pages.forEach { (it as? CarouselItem)?.setSize(width, height) }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
