package flipboard.service

import android.util.Log
import flipboard.util.FlipLog
import io.reactivex.rxjava3.schedulers.Schedulers

/** Loads a section's feed from the flap server into the section. */
object SectionLoader {
    /**
     * Fetches the feed when [force] is set or the section has no items yet; the new items replace
     * the old ones, or, with [loadMore], the feed's next page is added after them (nothing is
     * fetched when there is no next page). The section meta that comes with the feed gives the
     * section its ad hints. The section's event bus tells each item added by a [loadMore], then the
     * end of the load.
     */
    @JvmStatic
    fun load(section: Section, force: Boolean, loadMore: Boolean) {
        if (!force && !loadMore && section.getItems().isNotEmpty()) return
        val pageKey = section.pageKey
        if (loadMore && pageKey == null) return
        val sections = if (loadMore) "${section.getRemoteId()}:pageKey=$pageKey" else section.getRemoteId()
        FlipboardManager.instance.flapClient.getFlapService().updateFeedAndFlush(sections)
            .subscribeOn(Schedulers.io())
            .subscribe({ stream ->
                if (!loadMore) section.clearItems()
                section.pageKey = stream.pageKey
                stream.meta?.let { section.meta.adHints = it.adHints; section.saveMeta() }
                val added = section.addItems(stream.items.orEmpty())
                if (loadMore) added.forEach { section.getEventBus().post(Section.Event.Items(it, true)) }
                section.getEventBus().post(Section.Event.Status(loadMore))
            }, { Log.w(FlipLog.tag, "failed to load ${section.getRemoteId()}", it) })
    }
}
