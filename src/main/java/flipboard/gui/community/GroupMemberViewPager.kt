/*
 * Returning false from both touch hooks while disableSwipe is set stops the pager from
 * intercepting or handling touches, so pages cannot be swiped; otherwise ViewPager handles touches
 * as usual.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A [ViewPager] whose swiping can be turned off with [disableSwipe].
 */
class GroupMemberViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    /**
     * This flag is read on every touch event, so a change takes effect from the next event.
     */
    var disableSwipe: Boolean = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
            if (disableSwipe) false else super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean =
            if (disableSwipe) false else super.onTouchEvent(ev)
}
