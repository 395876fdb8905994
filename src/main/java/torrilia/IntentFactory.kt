package torrilia

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.AdLogger

object IntentFactory {
    /** Opens a video item an ad asks to play, in the device's video player. */
    @JvmStatic
    fun openItem(activity: FlipboardActivity, item: FeedItem, navFrom: String) {
        val url = item.sourceURL ?: return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"))
        } catch (e: ActivityNotFoundException) {
            AdLogger.log.error("no player for %s", url)
        }
    }
}
