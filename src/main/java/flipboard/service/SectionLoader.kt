package flipboard.service

import android.util.Log
import flipboard.util.FlipLog
import io.reactivex.rxjava3.schedulers.Schedulers

/** Loads a section's feed from the flap server into the section. */
object SectionLoader {
    /**
     * Fetches the feed when [force] is set or the section has no items yet; the new items replace
     * the old ones, or, with [loadMore], are added after them.
     */
    @JvmStatic
    fun load(section: Section, force: Boolean, loadMore: Boolean) {
        if (!force && !loadMore && section.getItems().isNotEmpty()) return
        FlipboardManager.instance.flapClient.getFlapService().updateFeedAndFlush(section.getRemoteId())
            .subscribeOn(Schedulers.io())
            .subscribe({ stream ->
                if (!loadMore) section.clearItems()
                section.addItems(stream.items.orEmpty())
            }, { Log.w(FlipLog.tag, "failed to load ${section.getRemoteId()}", it) })
    }
}
