/*
 * Shares a feed item: it shortens the item's link through flap, puts the title and link into the
 * intent the user picked, starts that intent and records a share usage event.
 */
package sharing

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import usage.ItemTracker

/** Shares an item through the app picked in the share sheet: its title and short link go into the picked intent. */
object ShareHelper {
    fun shareWithIntent(activity: FlipboardActivity, section: Section?, item: FeedItem, intent: Intent, navFrom: String, ignoreShareDialogTypes: Boolean): Observable<ShortenURLResponse> {
        // An item without a source URL sends an empty string to the shortener, and that empty
        // string is what the text falls back to.
        val url = item.sourceURL.orEmpty()
        // Nothing runs until the returned Observable is subscribed. A null title leaves only the
        // link, and a failed shortening falls back to the full source URL.
        return FlipboardManager.instance.flapClient.shortenUrl(activity, null, url, item.id).doOnNext { shortened ->
            intent.putExtra(Intent.EXTRA_TEXT, listOfNotNull(item.strippedTitle, if (shortened.success) shortened.result else url).joinToString(" "))
            activity.startActivity(intent)
            // target_id records the package of the picked app, or null when the intent names no
            // component.
            ItemTracker.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, item.service)
                .set(UsageEvent.CommonEventData.target_id, intent.component?.packageName)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        }
    }
}
