/*
 * Builds a vertical RecyclerView of videos and keeps it in sync with one section's items. bind()
 * subscribes to the section's event bus and fills the list, and unbind() disposes that
 * subscription. Items flow from the section through toVideoOrNull filtering into VideoListAdapter
 * in one of two ways: rebuilt all at once by loadMoreVideos, or appended one by one as load-more
 * items arrive. currentFeedItem is shared state: it marks where the following videos start, and it
 * is never appended as a load-more item. Clicking an entry launches fullscreen playback with both
 * section ids.
 */
package flipboard.activities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.toVideoItem
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.toolbox.usage.UsageEvent
import extensions.nullIfBlank
import io.reactivex.rxjava3.disposables.Disposable
import rxutil.LoggingSingleObserver
import rxutil.bindViewCompose
import torrilia.FeedActionHandler
import torrilia.FullscreenVideoLauncher
import torrilia.VideoUrlResolver
import util.CollectionUtil
import util.StringFormatter
import video.ListEntry
import video.ValidVideoItem

// vertical list with the current video followed by the playable videos after it in the section
class MoreVideosList(
    private val activity: FlipboardActivity,
    private val originSection: Section,
    private val moreVideosSection: Section?,
    private val navFrom: String,
    private var currentFeedItem: FeedItem?
) {
    /**
     * Holds the event subscription created by bind() so unbind() can dispose it.
     */
    private var disposable: Disposable? = null
    /**
     * Loading, filtering and the header title all use moreVideosSection when it is given,
     * otherwise the origin section.
     */
    private val videoSection: Section = moreVideosSection ?: originSection

    val recyclerView = RecyclerView(activity).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        setBackgroundColor(CollectionUtil.resolveThemeColor(activity, R.attr.backgroundDefault))
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // Reserves and draws a divider above every row except the first.
        addItemDecoration(DividerDecoration())
    }

    /**
     * Scoped to videoSection; the adapter calls its loadMore() once binding reaches the last few
     * rows.
     */
    private val actionHandler = FeedActionHandler(activity, null, videoSection,
        item = null,
        parentView = null,
        viewHolder = null,
        reference = "media_player",
        extras = null,
    )

    private val adapter = VideoListAdapter(actionHandler) { item -> onClickVideo(item) }

    init {
        recyclerView.adapter = adapter
    }

    fun bind() {
        // Events are delivered on the main thread because the handlers below change the adapter.
        disposable = CollectionUtil.observeOnMain(videoSection.getEventBus().events()).doOnNext { event ->
            if (event is Section.Event.Items) {
                // Only load-more item events are appended one by one; other item events are
                // ignored here, and status events rebuild the whole list instead.
                if (event.isLoadMore()) {
                    // Hidden items and the current item itself are never appended.
                    if (!videoSection.shouldHideItem(event.getItem()) && event.getItem() != currentFeedItem) {
                        // A group item contributes its children and a single item counts as a
                        // one-element list; only entries that convert to playable videos are
                        // added.
                        val items = event.getItem().items ?: listOf(event.getItem())
                        items.forEach { item ->
                            item.toVideoOrNull()?.let { activityVideoItem ->
                                adapter.addItem(activityVideoItem)
                            }
                        }
                    }
                }
            } else if (event is Section.Event.Status) {
                // A status event that is not a load-more triggers a full rebuild from the
                // section's current items.
                if (!event.isLoadMore()) {
                    loadMoreVideos()
                }
            }
        }.bindViewCompose(recyclerView).subscribeWith(LoggingSingleObserver())

        // Fills the list now from items already loaded, or starts a load whose status event later
        // rebuilds it.
        refreshList()
    }

    fun unbind() {
        disposable?.dispose()
    }

    fun setCurrentFeedItem(feedItem: FeedItem?) {
        currentFeedItem = feedItem
        // The list is rebuilt around the new item, then scrolled to the top, where the current
        // video sits.
        refreshList()
        recyclerView.scrollToPosition(0)
    }

    private fun onClickVideo(item: ListEntry<FeedItem>) {
        // Passes both section ids, the entry's id, its source item and that item's video URL; the
        // two flags and the start method are passed as literals.
        FullscreenVideoLauncher.launch(
            activity,
            originSection.sectionId, moreVideosSection?.sectionId, item.getId(), item.getSourceItem(), item.getSourceItem().videoUrl,
            navFrom,
            true,
            true,
            UsageEvent.PlaybackStartMethodData.item.name)
    }

    private fun loadMoreVideos() {
        // Flattens group items into one list so the current item can be found even when it sits
        // inside a group.
        mutableListOf<FeedItem>().apply {
            videoSection.getItems().forEach { feedItem ->
                val items = feedItem.items ?: listOf(feedItem)
                addAll(items)
            }
        }.let { items ->
            val currentIndex = items.indexOf(currentFeedItem)
            // If currentFeedItem is null or absent, indexOf gives -1 and the sublist starts at 0,
            // so every video is listed; with the current item at index 2 of 6, entries 3 to 5 are
            // used.
            items.subList(currentIndex + 1, items.size).mapNotNull { feedItem ->
                if (!videoSection.shouldHideItem(feedItem))
                    feedItem.toVideoOrNull()
                else null
            }.let { videoItems ->
                val headerTitle =
                    videoSection.title?.nullIfBlank()?.let { sectionTitle ->
                        StringFormatter.format(activity.getString(R.string.more_from_section_format), sectionTitle)
                    } ?: activity.getString(R.string.more_videos)

                adapter.setVideos(currentFeedItem, videoItems, headerTitle)
            }
        }
    }

    /**
     * Returns a video only when the item converts to a ValidVideoItem, its source domain is not
     * youtube.com, and the resolver reports its URL and type as playable.
     */
    private fun FeedItem.toVideoOrNull(): ValidVideoItem<FeedItem>? {
        ((toVideoItem(false)) as? ValidVideoItem<FeedItem>)?.let {
            if (it.getSourceDomain() != "youtube.com"
                && VideoUrlResolver.isPlayable(Uri.parse(it.getVideoUrl()), it.getVideoType())
            ) {
                return it
            }
        }
        return null
    }

    private fun refreshList() {
        // If the section already has items, the list is built from them directly; otherwise a load
        // is started and its status event triggers the build.
        if (videoSection.getItems().isNotEmpty()) {
            loadMoreVideos()
        } else {
            SectionLoader.load(videoSection, false, false)
        }
    }

    inner class DividerDecoration : RecyclerView.ItemDecoration() {
        private val dividerHeight =
            activity.resources.getDimensionPixelSize(R.dimen.package_divider_height)
        private val dividerPaint = Paint().apply { color = CollectionUtil.resolveThemeColor(activity, R.attr.dividerDefault) }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Adapter position 0 gets no top offset; every other row is pushed down by
            // dividerHeight to leave room for the line drawn in onDraw.
            outRect.set(0, if (parent.getChildAdapterPosition(view) == 0) 0 else dividerHeight, 0, 0)
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val dividerLeft = 0f
            val dividerRight = parent.width.toFloat()
            for (idx in 0 until parent.childCount) {
                val child = parent.getChildAt(idx)
                // A check of greater than zero skips the first row and also any child with no
                // adapter position (-1), such as a view being removed.
                if (parent.getChildAdapterPosition(child) > 0) {
                    var dividerTop = child.top.toFloat()
                    // The divider sits just above the child's top margin, filling the gap reserved
                    // by getItemOffsets.
                    dividerTop -= (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                    canvas.drawRect(dividerLeft, dividerTop - dividerHeight, dividerRight, dividerTop, dividerPaint)
                }
            }
        }
    }
}
