package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.gui.ClippedTextView

/** Home's strip of page titles: the current page's title is highlighted and kept in view. */
class SlidingTitleLayout(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {
    private val titles = LinearLayout(context).also { addView(it) }
    private var selected = 0
    private val baseColor = context.getColor(R.color.home_title)
    private val highlightColor = context.getColor(R.color.home_title_selected)

    init {
        isHorizontalScrollBarEnabled = false
    }

    /** One title a page; a tap on one calls [onTitleClicked] with its page, a long press [onTitleLongClicked]. */
    fun setTitles(pageTitles: List<CharSequence>, onTitleClicked: (Int) -> Unit, onTitleLongClicked: (Int) -> Unit) {
        titles.removeAllViews()
        pageTitles.forEachIndexed { index, title ->
            titles.addView(ClippedTextView(context).apply {
                text = title
                setTextColor(baseColor)
                val padding = resources.getDimensionPixelSize(R.dimen.home_title_padding)
                setPadding(padding, padding, padding, padding)
                setOnClickListener { onTitleClicked(index) }
                setOnLongClickListener { onTitleLongClicked(index); true }
            })
        }
        setSelected(selected.coerceAtMost(pageTitles.size - 1))
    }

    /** Moves the highlight along as the pager scrolls from [position] by [offset] of a page. */
    fun onPageScrolled(position: Int, offset: Float) {
        for (i in 0 until titles.childCount) {
            val title = titles.getChildAt(i) as ClippedTextView
            // the highlight band is where the current page's title lies in each title's own pixels
            val from = titleViewAt(position) ?: return
            val to = titleViewAt(position + 1) ?: from
            val start = (from.left + (to.left - from.left) * offset).toInt() - title.left
            val end = (from.right + (to.right - from.right) * offset).toInt() - title.left
            title.setRangeColors(baseColor, highlightColor, start, end)
        }
    }

    fun setSelected(position: Int) {
        if (position < 0) return
        selected = position
        onPageScrolled(position, 0f)
        titleViewAt(position)?.let { smoothScrollTo(it.left - (width - it.width) / 2, 0) }
    }

    /** The highlight is measured in pixels of the laid out titles. */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        onPageScrolled(selected, 0f)
    }

    fun titleViewAt(position: Int): View? = titles.getChildAt(position)

    fun getCurrentSelected(): View = titleViewAt(selected) ?: this
}
