/*
 * Inflates home_bottom_nav and swaps its content frame between the home carousel's view and the
 * table-of-contents grid as tabs are selected. selectedTab starts at -1, so the first selectTab
 * always builds a tab. The carousel gets onEnterPage when its tab is chosen and onExitPage when
 * that tab is left or on destroy, which keeps the two calls paired. The contents' sections are
 * read again from the user state's "sections" JSON array each time that tab opens, and the feed
 * item, screen name and section queries answer by the selected tab.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.showSectionMenu
import flipboard.gui.section.ItemLinkOpener
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import json.JsonUtil
import toc.TocSectionGrid

/**
 * Home's bottom navigation: the carousel of the user's sections (tab 0) and their table of
 * contents (tab 1), which opens a section in the section screen; a section's menu comes up when
 * its tile is held down.
 */
class BottomNavUiPresenter(
    private val activity: FlipboardActivity,
    private val model: HomeCarouselActivity.CarouselViewModel,
    private val homeCarousel: HomeCarouselController,
    subTabId: String?,
    private var navFrom: String,
) {
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.home_bottom_nav, null)
    private val content: FrameLayout = view.findViewById(R.id.home_bottom_nav_content)
    private val homeTab: View = view.findViewById(R.id.home_bottom_nav_home)
    private val tocTab: View = view.findViewById(R.id.home_bottom_nav_toc)
    /**
     * The first lambda runs on a tile's tap and opens the section with "toc"; the second runs when
     * a tile is held and shows the section's menu.
     */
    private val toc = TocSectionGrid(activity, { section ->
        ItemLinkOpener.create(sectionOf(section)).open(activity, "toc")
    }, { section ->
        showSectionMenu(activity, sectionOf(section), UsageEvent.MethodEventData.home_carousel, "toc")
    })
    private var selectedTab = -1

    /** The user's section that a tile of the table of contents stands for. */
    private fun sectionOf(section: TocSection) =
        FlipboardManager.instance.user.getSectionById(section.remoteid!!, section.feedType, section.title, section.service, section.imageURL, false)

    init {
        homeTab.setOnClickListener { selectTab(TAB_HOME) }
        tocTab.setOnClickListener { selectTab(TAB_TOC) }
        // A non-null subTabId opens the contents; otherwise only a targetPageIndex of 1 does, so
        // an index of 5 gives home.
        selectTab(if (subTabId != null) TAB_TOC else model.targetPageIndex.takeIf { it == TAB_TOC } ?: TAB_HOME)
    }

    fun getView(): View = view

    fun selectTab(tab: Int) {
        // Selecting the current tab again does nothing, so onEnterPage is not repeated.
        if (tab == selectedTab) return
        if (selectedTab == TAB_HOME) homeCarousel.onExitPage()
        selectedTab = tab
        content.removeAllViews()
        if (tab == TAB_TOC) {
            val sections = FlipboardManager.instance.user.state?.state?.data?.getAsJsonArray("sections")
            // A missing state or sections array gives the grid an empty list.
            toc.setSections(sections?.let { JsonUtil.getGson().fromJson(it, Array<TocSection>::class.java).toList() }.orEmpty())
            content.addView(toc.recyclerView)
        } else {
            content.addView(homeCarousel.view)
            homeCarousel.onEnterPage(null, navFrom)
        }
        homeTab.isSelected = tab == TAB_HOME
        tocTab.isSelected = tab == TAB_TOC
    }

    fun onNewIntent(targetPageIndex: Int, subTabId: String?, navFrom: String?) {
        // A null navFrom keeps the previous value.
        navFrom?.let { this.navFrom = it }
        selectTab(if (subTabId != null || targetPageIndex == TAB_TOC) TAB_TOC else TAB_HOME)
    }

    /** Back leaves the table of contents for home, then goes back through home's pages. */
    fun handleBackPress(): Boolean = when {
        // On the contents, back is consumed by switching to home.
        selectedTab != TAB_HOME -> {
            selectTab(TAB_HOME)
            true
        }
        else -> homeCarousel.handleBackPress()
    }

    /**
     * On the contents tab there are no feed items and no section.
     */
    fun getFeedItems(): List<FeedItem> = if (selectedTab == TAB_HOME) homeCarousel.feedItems else emptyList()

    fun getScreenName(): String = if (selectedTab == TAB_HOME) "home_carousel" else "toc"

    fun getSection(): Section? = if (selectedTab == TAB_HOME) homeCarousel.currentSection else null

    fun getTooltipAnchor(): View = tocTab

    /** Offers the view history tip on home's own tab; true when it showed. */
    fun tryShowViewHistoryEdu(show: (FlipboardActivity, View) -> Boolean): Boolean = selectedTab == TAB_HOME && show(activity, homeTab)

    fun destroy() {
        // onExitPage is called only when home is the current tab, which matches its earlier
        // onEnterPage.
        if (selectedTab == TAB_HOME) homeCarousel.onExitPage()
    }

    private companion object {
        const val TAB_HOME = 0
        const val TAB_TOC = 1
    }
}
