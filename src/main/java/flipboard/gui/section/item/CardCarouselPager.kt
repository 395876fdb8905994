/*
 * A ViewPager that shows a looping carousel of sections and moves forward one page every five
 * seconds on its own. setCardSections wraps the list with a copy of the last item at the front and
 * a copy of the first item at the end. When a scroll settles on either copy, the page-change
 * listener jumps without animation to the matching real page and keeps loopPosition in step. The
 * auto-scroll runnable and the touch, attach and detach hooks all share loopPosition, and
 * startAutoScroll does nothing until setCardSections has set itemCount. Page transitions run
 * through a scroller that makes them three times as long.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.ContentDrawerPagerAdapter
import flipboard.model.ConfigSection
import flipboard.util.FlipLog

class CardCarouselPager(context: Context) : ViewPager(context) {

    private var itemCount = 0
    /**
     * Adapter index that auto-scroll moves from. It starts at 1, the first real item after the
     * leading copy.
     */
    private var loopPosition = 1

    /**
     * Each run adds one to loopPosition, smooth-scrolls to it and posts itself again, so the page
     * changes every 5000 ms until stopAutoScroll removes it.
     */
    private val autoScrollRunnable = object : Runnable {
        override fun run() {
            loopPosition += 1
            setCurrentItem(loopPosition, true)
            postDelayed(this, 5000)
        }
    }

    init {
        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // not used
            }

            override fun onPageSelected(position: Int) {
                // not used
            }

            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Index of the last real item. For sections [A, B, C] the adapter holds [C, A,
                    // B, C, A], so itemCount is 5 and lastPos is 3; settling on 0 jumps to 3, and
                    // settling on 4 jumps to 1.
                    val lastPos = itemCount - 2
                    when {
                        currentItem == 0 -> {
                            setCurrentItem(lastPos, false)
                            loopPosition = lastPos
                        }
                        currentItem > lastPos -> {
                            setCurrentItem(1, false)
                            loopPosition = 1
                        }
                        else -> {
                            loopPosition = currentItem
                        }
                    }
                }
            }
        })
        // Replace the pager's scroller with one that slows down page transitions
        try {
            val scroller = ViewPager::class.java.getDeclaredField("mScroller")
            scroller.isAccessible = true
            val interpolator = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolator.isAccessible = true

            // Reuses ViewPager's own interpolator so that only the duration changes.
            val customScroller = DurationScroller(getContext(), interpolator.get(null) as Interpolator)
            customScroller.setDurationScale(3.0)
            scroller.set(this, customScroller)
        } catch (e: NoSuchFieldException) {
            FlipLog.main.logException(e)
        } catch (e: IllegalAccessException) {
            FlipLog.main.logException(e)
        }
    }

    fun startAutoScroll(delay: Long) {
        // Removing any pending run first means only one runnable is ever queued.
        stopAutoScroll()
        if (itemCount > 0) {
            setCurrentItem(loopPosition)
            postDelayed(autoScrollRunnable, delay)
        }
    }

    fun stopAutoScroll() {
        removeCallbacks(autoScrollRunnable)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoScroll(2000)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> stopAutoScroll()
            MotionEvent.ACTION_MOVE -> stopAutoScroll()
            // Auto-scroll resumes 5 seconds after the finger lifts or the gesture is cancelled.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> startAutoScroll(5000)
        }
        return super.onTouchEvent(ev)
    }

    fun setCardSections(cardSections: List<ConfigSection>) {
        // The list must not be empty, because reading index size - 1 of an empty list throws.
        val itemList = ArrayList<ConfigSection>()

        // Modify item list to give the appearance of infinite scrolling, with the last item first and the first item at the end
        itemList.add(cardSections[cardSections.size - 1])
        itemList.addAll(cardSections)
        itemList.add(cardSections[0])

        val contentDrawerPagerAdapter = ContentDrawerPagerAdapter(context, itemList)
        adapter = contentDrawerPagerAdapter
        itemCount = contentDrawerPagerAdapter.count
    }

    private class DurationScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

        private var durationScale = 1.0

        fun setDurationScale(durationScale: Double) {
            this.durationScale = durationScale
        }

        /**
         * Each scroll lasts durationScale times the requested time; for example, 200 ms becomes
         * 600 ms at scale 3.0.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, (duration * durationScale).toInt())
        }
    }

    companion object {
        const val MAX_CARDS = 8
    }
}
