package flipboard.gui.board

import actions.AdReportingPresenter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.Section

/**
 * Home's pages: one section page (a section page presenter) for each of the user's sections, then
 * the page for making a board. The title strip follows the pager; as the board page slides in, it
 * is reported as an overlay opening over home's header.
 */
class HomeCarouselAdapter(
    private val activity: FlipboardActivity,
    private val model: torrilia.SectionListState,
    private val viewPager: HomeCarouselViewPager,
    private val titleLayout: SlidingTitleLayout,
    private val onScrollPositionChanged: (Float) -> Unit,
    private val onCreateBoard: (TopicInfo) -> Unit,
    private val onOverlayOpen: (Boolean) -> Unit,
    private val onPageMenu: (Section) -> Unit,
) : PagerAdapter() {
    private var sections: List<Section> = emptyList()
    private val presenters = HashMap<String, AdReportingPresenter>()
    private var boardsPage: BoardsRecyclerView? = null
    private var pendingState: Pair<Int, Bundle>? = null
    private var pageEntered = false

    val feedItems: List<FeedItem>
        get() = presenterAt(selectedIndex())?.feedItems.orEmpty()

    init {
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = onScrolled(position, positionOffset)

            override fun onPageSelected(position: Int) = titleLayout.setSelected(position)
        })
    }

    fun setSections(newSections: List<Section>) {
        sections = newSections
        presenters.keys.filter { id -> newSections.none { it.getRemoteId() == id } }.forEach { presenters.remove(it)?.destroy() }
        notifyDataSetChanged()
        titleLayout.setTitles(newSections.map { it.title.orEmpty() } + activity.getString(R.string.create_board_page_title),
            { viewPager.currentItem = it }, { index -> sectionAt(index)?.let(onPageMenu) })
        onScrolled(viewPager.currentItem, 0f)
    }

    private fun onScrolled(position: Int, offset: Float) {
        titleLayout.onPageScrolled(position, offset)
        val overlay = when (position) {
            createBoardIndex() - 1 -> offset
            createBoardIndex() -> 1f
            else -> 0f
        }
        onScrollPositionChanged(overlay)
        onOverlayOpen(overlay >= 1f)
    }

    fun createBoardIndex(): Int = sections.size

    fun createBoardPage(): BoardsRecyclerView? = boardsPage

    fun selectedIndex(): Int = viewPager.currentItem

    fun sectionAt(index: Int): Section? = sections.getOrNull(index)

    fun remoteIdAt(index: Int): String? = sectionAt(index)?.getRemoteId()

    /** The page of the section [remoteId]; -1 when home has none. */
    fun indexOfRemoteId(remoteId: String?): Int = sections.indexOfFirst { it.getRemoteId() == remoteId }

    fun presenterAt(index: Int): AdReportingPresenter? = remoteIdAt(index)?.let { presenters[it] }

    /** The saved state of the section page presenter of page [state].first, given to it when it is made. */
    fun restoreState(state: Pair<Int, Bundle>?) {
        pendingState = state
    }

    /** Home became (or stopped being) the page the user sees: so does its current section page. */
    fun setPageEntered(entered: Boolean) {
        pageEntered = entered
        presenterAt(selectedIndex())?.setActive(entered, false)
    }

    fun refreshAll() = presenters.values.forEach { it.refresh() }

    override fun getCount(): Int = sections.size + 1

    override fun isViewFromObject(view: View, item: Any): Boolean = view === viewOf(item)

    /** A section page keeps its presenter where its section went; the board page is placed anew, so the pager does not follow it. */
    override fun getItemPosition(item: Any): Int =
        presenters.entries.firstOrNull { it.value === item }?.key?.let { indexOfRemoteId(it) }?.takeIf { it >= 0 } ?: POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val section = sectionAt(position)
        val page: Any = if (section == null) {
            boardsPage ?: BoardsRecyclerView(activity, onCreateBoard).also { boardsPage = it }
        } else {
            presenters.getOrPut(section.getRemoteId()) {
                AdReportingPresenter(activity, section, model.getNavKey()).also { presenter ->
                    pendingState?.takeIf { it.first == position }?.let {
                        presenter.restoreState(it.second)
                        pendingState = null
                    }
                }
            }.also { if (position == selectedIndex() && pageEntered) it.setActive(true, false) }
        }
        val view = viewOf(page)
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(viewOf(item))
    }

    private fun viewOf(item: Any): View = if (item is AdReportingPresenter) item.view else item as View
}
