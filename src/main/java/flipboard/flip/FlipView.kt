/*
 * Keeps at most one page view as its only child. show removes every child, asks the adapter for
 * the page's view (passing back the view cached for that index), and adds it filling the frame.
 * Touches reach a GestureDetector both while intercepting and while handling them. A fling along
 * the orientation moves one page, and each change reports FLIPPING and then IDLE to the listener.
 */
package flipboard.flip

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ListAdapter
import kotlin.math.abs

/**
 * Shows an adapter's items one page at a time; a fling flips to the next or the previous page, along
 * the [orientation]. Flinging past the first or the last page shows the header or the footer view
 * until the flip settles back.
 */
class FlipView(context: Context) : FrameLayout(context) {
    enum class Orientation { VERTICAL, HORIZONTAL }

    enum class ScrollState { IDLE, FLIPPING }

    var orientation = Orientation.VERTICAL

    private var header: View? = null
    private var footer: View? = null
    private var onStateChanged: ((ScrollState) -> Unit)? = null
    /**
     * Views by page index, handed back to the adapter as its convertView; cleared whenever a new
     * adapter is set.
     */
    private val pages = HashMap<Int, View>()
    private var currentPage = 0

    var adapter: ListAdapter? = null
        set(value) {
            field = value
            pages.clear()
            // Keeps the current index within the new page count. With 10 pages and currentPage 12,
            // page 9 shows; with no pages the index is 0 and show adds nothing.
            show(currentPage.coerceIn(0, maxOf(0, pageCount - 1)))
        }

    private val pageCount: Int
        get() = adapter?.count ?: 0

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true from onDown lets the detector receive the rest of the gesture and report
        // flings.
        override fun onDown(e: MotionEvent) = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val velocity = if (orientation == Orientation.HORIZONTAL) velocityX else velocityY
            // A fling that is faster across the orientation is ignored: when horizontal, velocityX
            // -300 with velocityY 800 returns false.
            if (abs(velocity) < abs(if (orientation == Orientation.HORIZONTAL) velocityY else velocityX)) return false
            // Negative velocity (toward the left or up) moves forward: when vertical, velocityY
            // -1200 gives delta 1.
            flipBy(if (velocity < 0) 1 else -1)
            return true
        }
    })

    fun addHeaderView(view: View, data: Any?) {
        header = view
    }

    fun addFooterView(view: View, data: Any?) {
        footer = view
    }

    fun setOnStateChangedListener(listener: (ScrollState) -> Unit) {
        onStateChanged = listener
    }

    fun getCurrentPageIndex(): Int = currentPage

    fun setCurrentPage(index: Int, animate: Boolean) {
        // An index outside the pages does nothing and reports no state.
        if (index !in 0 until pageCount) return
        onStateChanged?.invoke(ScrollState.FLIPPING)
        show(index)
        onStateChanged?.invoke(ScrollState.IDLE)
    }

    /**
     * Feeds the detector so that flings over child views are seen, but returns false so the
     * children still get their touches.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        gestures.onTouchEvent(ev)
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event)

    private fun flipBy(delta: Int) {
        val target = currentPage + delta
        if (target in 0 until pageCount) {
            setCurrentPage(target, true)
            return
        }
        // past the ends: the header or footer shows, and the flip settles back on the page
        val edge = (if (delta < 0) header else footer) ?: return
        // With no header (flinging back) or no footer (flinging forward), the earlier return drops
        // the flip without callbacks. Otherwise the edge view replaces the page until the posted
        // task shows currentPage again and reports IDLE.
        onStateChanged?.invoke(ScrollState.FLIPPING)
        removeAllViews()
        addView(edge)
        post {
            show(currentPage)
            onStateChanged?.invoke(ScrollState.IDLE)
        }
    }

    private fun show(index: Int) {
        currentPage = index
        removeAllViews()
        val items = adapter ?: return
        // An index past the adapter's count leaves the frame empty, as an empty adapter does.
        if (index >= items.count) return
        val page = items.getView(index, pages[index], this)
        pages[index] = page
        addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
