package actions

import adquery.AdQueryConfig
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import extensions.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.CarouselIndicator
import flipboard.gui.CarouselView
import flipboard.gui.EndlessScrollListener
import flipboard.gui.HomescreenMraidAdView
import flipboard.gui.LockableSwipeRefreshLayout
import flipboard.gui.StickyAttributes
import flipboard.gui.StickyFloaterManager
import flipboard.gui.section.FriendAvatarsView
import flipboard.gui.section.ItemLinkOpener
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.item.CardCarouselPager
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.openItem as openSectionItem
import flipboard.gui.section.item.PaginatedMagazineTile
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.TabletPostItemView
import flipboard.model.FeedItem
import flipboard.service.AdLogger
import flipboard.service.AdManager2
import flipboard.service.Section
import flipboard.service.SectionLoader
import floating.Floatable
import items.toSectionItem
import java.util.TreeMap

/**
 * The page of one section (SectionActivity shows one, each page of the home carousel is one): the
 * section's feed in a list, loaded through [SectionLoader] from flap, its next page loaded at the
 * end of the list, loaded again by a pull, with the ads that [AdManager2] places at its pacing.
 */
class AdReportingPresenter(private val activity: FlipboardActivity, val section: Section, private val navFrom: String) {
    private val layoutManager = LinearLayoutManager(activity)
    private val recyclerView = RecyclerView(activity)
    private val refreshLayout = LockableSwipeRefreshLayout(activity)
    private val container = FrameLayout(activity)
    private val emptyView = LayoutInflater.from(activity).inflate(R.layout.empty_magazine, container, false)
    private val floaters: StickyFloaterManager

    /** The page, to be added to its host. */
    val view: View
        get() = container

    /** The ads placed in the list, by their position among its rows. */
    private val placedAds = TreeMap<Int, AdLogger.AdHolder>()
    private val adManager = AdManager2(activity, false, -1, AdQueryConfig(), { placedAds }, ::placeAd)

    /** The rows of the list: the feed's items with the placed ads among them. */
    private var rows: List<Row> = emptyList()
    private val adapter = Adapter()
    private var active = false
    private var loaded = false
    private var savedPosition = -1
    private val events = section.getEventBus().events().observeOnMain().subscribe { if (it is Section.Event.Status) onLoaded() }

    /** The items the page shows (the removed ones left out). */
    val feedItems: List<FeedItem>
        get() = section.getItems().filterNot(section::shouldHideItem)

    /** Whether the page shows no item. */
    val isEmpty: Boolean
        get() = feedItems.isEmpty()

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        refreshLayout.addView(recyclerView)
        container.addView(refreshLayout)
        container.addView(emptyView)
        emptyView.visibility = View.GONE
        floaters = StickyFloaterManager(container, recyclerView)
        refreshLayout.setOnRefreshListener { refresh() }
        recyclerView.addOnScrollListener(EndlessScrollListener(layoutManager) { SectionLoader.load(section, false, true) })
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = requestAd()
        })
        if (section.getItems().isEmpty()) SectionLoader.load(section, false, false) else onLoaded()
    }

    /** The feed changed: the rows are made again, and the next ad asked for. */
    private fun onLoaded() {
        loaded = true
        refreshLayout.isRefreshing = false
        updateRows()
        emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        if (savedPosition >= 0 && savedPosition < rows.size) {
            layoutManager.scrollToPosition(savedPosition)
            savedPosition = -1
        }
        requestAd()
    }

    private fun updateRows() {
        val items = feedItems.iterator()
        val rows = mutableListOf<Row>()
        while (true) {
            val ad = placedAds[rows.size]
            rows += when {
                ad != null -> Row(ad.ad.item, ad)
                items.hasNext() -> Row(items.next(), null)
                else -> break
            }
        }
        this.rows = rows
        adapter.notifyDataSetChanged()
    }

    /** Asks for the next ad while the page is shown: it goes [AdManager2.adPacing] items after the last one placed. */
    private fun requestAd() {
        if (!active || !loaded || isEmpty) return
        val lastVisible = layoutManager.findLastVisibleItemPosition().coerceAtLeast(0)
        val lastPlaced = adManager.maxPlacedIndex()
        val next = lastPlaced + adManager.adPacing(section.sectionId) + 1
        // not past the feed's end: a floating ad that finds no row there is not offered again
        if (next > rows.size) return
        adManager.requestAd(section, section.getRemoteId(), lastVisible, next, lastPlaced, lastVisible - lastPlaced, placedAds.isEmpty(), floaters,
            { feedItems.mapNotNull { it.sourceURL } }, null)
    }

    /** Places [holder] at its position, when the feed reaches that far; else AdManager2 offers it again. */
    private fun placeAd(holder: AdLogger.AdHolder) {
        val position = holder.ad.position
        if (position > rows.size || placedAds.containsKey(position)) return
        placedAds[position] = holder
        (holder.mraidView as? HomescreenMraidAdView)?.adManager = adManager
        // a floating ad starts (plays, is tracked) at once while its page is shown
        (holder.view as? Floatable)?.setActive(active)
        adManager.onAdSlotPassed()
        updateRows()
    }

    /** The page is shown ([active]) or not; its ads' views are told, its floaters shown or hidden. */
    fun setActive(active: Boolean, userInitiated: Boolean) {
        this.active = active
        floaters.setFloatersVisible(active)
        placedAds.values.forEach { (it.mraidView as? Floatable ?: it.view as? Floatable)?.setActive(active) }
        requestAd()
    }

    /** Loads the feed again from its first page; the ads are placed anew. */
    fun refresh() {
        refreshLayout.isRefreshing = true
        placedAds.clear()
        adManager.reset()
        SectionLoader.load(section, true, false)
    }

    /** Leaves the page's place in the feed: back to its top. */
    fun close() {
        recyclerView.scrollToPosition(0)
    }

    /** The page's state to keep: the first row shown. */
    fun getBundle(): Bundle = Bundle().apply { putInt(STATE_POSITION, layoutManager.findFirstVisibleItemPosition()) }

    fun restoreState(bundle: Bundle) {
        savedPosition = bundle.getInt(STATE_POSITION, -1)
        if (loaded) onLoaded()
    }

    /** The page is gone: its loads and ads are let go. */
    fun destroy() {
        events.dispose()
        adManager.release()
    }

    /** A tap on an item: it opens by its type. */
    private fun openItem(item: FeedItem) = openSectionItem(item.toSectionItem(), section, null, activity, false, null, navFrom)

    private class Row(val item: FeedItem?, val ad: AdLogger.AdHolder?)

    private class Holder(view: View, val viewType: Int) : RecyclerView.ViewHolder(view), StickyAttributes {
        /** A floating ad's anchor: its position. */
        override fun getID() = viewType - VIEW_FLOATING_AD
    }

    /** The view each item type calls for (see the README); a type without a view of its own shows as a post. */
    private fun viewTypeOf(item: FeedItem): Int = when (item.type) {
        "status" -> VIEW_STATUS
        "list" -> VIEW_LIST
        "magazines" -> VIEW_MAGAZINES
        "rateMe" -> VIEW_RATE_ME
        "spotlight" -> VIEW_SPOTLIGHT
        "followDiscovery" -> VIEW_FOLLOW_DISCOVERY
        // a post shared by friends: their avatars over it
        else -> if (item.referredByItems.isNullOrEmpty()) VIEW_POST else VIEW_SHARED_POST
    }

    private fun createItemView(viewType: Int): View {
        val inflater = LayoutInflater.from(activity)
        return when (viewType) {
            VIEW_STATUS -> inflater.inflate(R.layout.item_status, recyclerView, false)
            VIEW_LIST -> LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            VIEW_SHARED_POST -> LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(FriendAvatarsView(activity))
                addView(TabletPostItemView(activity), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            }
            VIEW_MAGAZINES -> LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                val carousel = CarouselView(activity)
                addView(carousel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                addView(CarouselIndicator(activity, "dots", carousel).also { carousel.indicator = it })
            }
            VIEW_RATE_ME -> inflater.inflate(R.layout.item_rate_me, recyclerView, false)
            VIEW_SPOTLIGHT -> CardCarouselPager(activity)
            VIEW_FOLLOW_DISCOVERY -> inflater.inflate(R.layout.follow_discovery_list, recyclerView, false)
            else -> TabletPostItemView(activity)
        }
    }

    private fun bindItem(viewType: Int, view: View, item: FeedItem) {
        val inflater = LayoutInflater.from(activity)
        when (viewType) {
            // an enumerated list: its posts numbered from 1
            VIEW_LIST -> (view as LinearLayout).apply {
                removeAllViews()
                item.items.orEmpty().forEachIndexed { index, post ->
                    val postView = inflater.inflate(R.layout.item_post_enumerated, this, false) as PostItemEnumeratedView
                    postView.setNumber(index + 1)
                    postView.bindItem(section, section, post)
                    postView.setOnClickListener { openItem(post) }
                    addView(postView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                }
            }
            VIEW_SHARED_POST -> (view as ViewGroup).apply {
                (getChildAt(0) as FriendAvatarsView).setItems(item.referredByItems)
                (getChildAt(1) as TabletPostItemView).bindItem(section, section, item)
                getChildAt(1).setOnClickListener { openItem(item) }
            }
            // a spotlight: its sections as cards
            VIEW_SPOTLIGHT -> (view as CardCarouselPager).setCardSections(item.sections.orEmpty())
            // topics to follow: each followed one gives its place to the next
            VIEW_FOLLOW_DISCOVERY -> (view as FollowDiscoveryListView).bindTopics(section, item)
            VIEW_MAGAZINES -> ((view as ViewGroup).getChildAt(0) as CarouselView).setPages(item.items.orEmpty().map { magazine ->
                (inflater.inflate(R.layout.paginated_magazine_tile, view, false) as PaginatedMagazineTile).apply {
                    setItem(magazine)
                    setOnClickListener { magazine.section?.let { ItemLinkOpener.fromLink(it).open(activity, navFrom) } }
                }
            })
            else -> {
                (view as FeedItemView).bindItem(section, section, item)
                if (viewType != VIEW_RATE_ME) view.setOnClickListener { openItem(item) }
            }
        }
    }

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = rows.size

        override fun getItemViewType(position: Int): Int {
            val row = rows[position]
            return when {
                row.ad?.mraidView != null -> VIEW_WEB_AD
                row.ad?.view != null -> VIEW_FLOATING_AD + position
                else -> viewTypeOf(row.item!!)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = when {
            viewType == VIEW_WEB_AD -> Holder(FrameLayout(activity), viewType)
            viewType >= VIEW_FLOATING_AD -> Holder(View(activity), viewType)
            else -> Holder(createItemView(viewType).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.section_item_height))
            }, viewType)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = rows[position]
            val ad = row.ad
            val itemView = holder.itemView
            when {
                ad?.mraidView != null -> {
                    val frame = itemView as FrameLayout
                    val web = ad.mraidView!!
                    (web.parent as? ViewGroup)?.removeView(web)
                    frame.removeAllViews()
                    frame.addView(web)
                    (web as? Floatable)?.setActive(active)
                }
                ad?.view != null -> itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ad.view!!.view.height)
                else -> {
                    bindItem(holder.viewType, itemView, row.item!!)
                    ad?.let { adManager.trackImpression(it.ad, it.ad.impression_tracking_urls, AdLogger.Event.IMPRESSION) }
                }
            }
        }
    }

    companion object {
        private const val STATE_POSITION = "section_position"
        private const val VIEW_WEB_AD = 1
        private const val VIEW_POST = 2
        private const val VIEW_LIST = 3
        private const val VIEW_MAGAZINES = 4
        private const val VIEW_RATE_ME = 5
        private const val VIEW_STATUS = 6
        private const val VIEW_SHARED_POST = 7
        private const val VIEW_SPOTLIGHT = 8
        private const val VIEW_FOLLOW_DISCOVERY = 9
        /** A floating ad's anchor row; one view type per position, so the anchor keeps its ad's id. */
        private const val VIEW_FLOATING_AD = 1000
    }
}
