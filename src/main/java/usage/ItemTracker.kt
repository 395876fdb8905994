package usage

import android.content.Intent
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object ItemTracker {
    /** A usage event about [item] as seen in [section]; [service] is the item's service, which the usage log keeps no field for. */
    @JvmStatic
    fun createItemEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem, service: String?): UsageEvent =
        UsageEvent.create(action, category)
            .set(UsageEvent.CommonEventData.section_id, section?.getRemoteId())
            .set(UsageEvent.CommonEventData.item_id, item.id)

    /** The user started a flip of an item of a feed of [feedType]. */
    @JvmStatic
    fun createFlipEvent(feedType: String?, navFrom: String?): UsageEvent =
        UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.type, feedType)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)

    /** An event about [item] opened from [navFrom]; the caller sets its category and action. */
    @JvmStatic
    fun createItemEvent(item: FeedItem, section: Section?, navFrom: String?, method: String?, position: Int, promoted: Boolean): UsageEvent =
        itemEvent(UsageEvent.EventAction.enter, item, section, navFrom)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.position, position.takeIf { it >= 0 })
            .set(UsageEvent.CommonEventData.promoted, promoted)

    /** A web address (not an item) flipped from [navFrom] in the section [sectionId]. */
    @JvmStatic
    fun createFlipUrlEvent(sectionId: String?, navFrom: String?): UsageEvent =
        UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.section_id, sectionId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)

    /** The user opened the item [itemId] of [sectionId] from the app's widget. */
    @JvmStatic
    fun trackWidgetClick(intent: Intent, sectionId: String?, itemId: String?, item: FeedItem?) {
        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.section_id, sectionId)
            .set(UsageEvent.CommonEventData.item_id, itemId)
            .set(UsageEvent.CommonEventData.item_type, item?.type)
            .set(UsageEvent.CommonEventData.nav_from, intent.getStringExtra("flipboard_nav_from"))
            .submit()
    }

    private fun itemEvent(action: UsageEvent.EventAction, item: FeedItem, section: Section?, navFrom: String?): UsageEvent =
        UsageEvent.create(action, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.section_id, section?.getRemoteId())
            .set(UsageEvent.CommonEventData.item_id, item.id)
            .set(UsageEvent.CommonEventData.item_type, item.type)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)

    /** The user opened [item] (from [navFrom]); a [position] of -1 means it was not in a carousel. */
    @JvmStatic
    @JvmOverloads
    fun trackItemOpen(item: FeedItem, section: Section?, navFrom: String?, method: String?, orientation: String? = null, position: Int = -1, promoted: Boolean = false) {
        itemEvent(UsageEvent.EventAction.enter, item, section, navFrom)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.orientation, orientation)
            .set(UsageEvent.CommonEventData.position, position.takeIf { it >= 0 })
            .set(UsageEvent.CommonEventData.promoted, promoted)
            .submit()
    }

    /** The user leaves [item] after [timeSpent] ms on it. */
    @JvmStatic
    @JvmOverloads
    fun trackItemViewed(item: FeedItem, section: Section?, isFirstView: Boolean, numberItems: Int, pageNum: Int, timeSpent: Long, navFrom: String?, method: String?,
                        readerModeTapped: Boolean = false, position: Int = -1, promoted: Boolean = false) {
        itemEvent(UsageEvent.EventAction.exit, item, section, navFrom)
            .set(UsageEvent.CommonEventData.view_count, if (isFirstView) 1 else 0)
            .set(UsageEvent.CommonEventData.number_items, numberItems)
            .set(UsageEvent.CommonEventData.page_num, pageNum)
            .set(UsageEvent.CommonEventData.time_spent, timeSpent)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.type, if (readerModeTapped) UsageEvent.EventDataType.reader_mode else null)
            .set(UsageEvent.CommonEventData.position, position.takeIf { it >= 0 })
            .set(UsageEvent.CommonEventData.promoted, promoted)
            .submit()
    }

    /**
     * Reports each quarter mark of the video (0, 25, 50, 75 and 100 percent, one flag each in
     * [seenMarks]) that [percent] reaches for the first time.
     */
    @JvmStatic
    fun reportVideoProgress(item: FeedItem, section: Section?, percent: Int, seenMarks: BooleanArray, navFrom: String?) {
        for (mark in seenMarks.indices) {
            if (percent >= mark * 25 && !seenMarks[mark]) {
                seenMarks[mark] = true
                itemEvent(UsageEvent.EventAction.video_progress, item, section, navFrom)
                    .set(UsageEvent.CommonEventData.progress, mark * 25)
                    .submit()
            }
        }
    }

    /**
     * Reports how the video was played: [total] ms watched, the highest quarter mark reached (-1 for
     * none), its [duration] in seconds, how it was started, whether the next video was started from
     * it, and whether it was still playing and muted at the end.
     */
    @JvmStatic
    fun reportVideoPlayed(item: FeedItem, section: Section?, total: Long, highestMark: Int, duration: Int, startMethod: String?, nextVideoStarted: Boolean,
                          isPlaying: Boolean, navFrom: String?, isMuted: Boolean) {
        itemEvent(UsageEvent.EventAction.video_played, item, section, navFrom)
            .set(UsageEvent.CommonEventData.time_spent, total)
            .set(UsageEvent.CommonEventData.progress, highestMark.takeIf { it >= 0 }?.times(25))
            .set(UsageEvent.CommonEventData.duration, duration)
            .set(UsageEvent.CommonEventData.method, startMethod)
            .set(UsageEvent.CommonEventData.next_video_started, nextVideoStarted)
            .set(UsageEvent.CommonEventData.playing, isPlaying)
            .set(UsageEvent.CommonEventData.muted, isMuted)
            .submit()
    }

    /** The user tapped [item] of [section] at [position] in its feed. */
    @JvmStatic
    fun recordItemClick(section: Section, item: FeedItem, position: Int) {
        itemEvent(UsageEvent.EventAction.click, item, section, null)
            .set(UsageEvent.CommonEventData.position, position)
            .submit()
    }
}
