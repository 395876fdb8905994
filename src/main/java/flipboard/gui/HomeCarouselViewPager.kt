package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/** Home's pager of section pages. */
class HomeCarouselViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    /** Scrolls to [position] with the pager's animation; [onScrolled] runs once [delayMs] have passed. */
    fun scrollToPositionWithAnimationDelay(position: Int, delayMs: Int, onScrolled: (() -> Unit)? = null) {
        setCurrentItem(position, true)
        if (onScrolled != null) postDelayed(onScrolled, delayMs.toLong())
    }
}
