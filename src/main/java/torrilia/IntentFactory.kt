package torrilia

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.content.Context
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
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

    /** The app's start, for a user who has no home yet (not signed in). */
    @JvmStatic
    fun createIntent(context: Context, navFrom: String): Intent = LaunchActivity.createIntent(context, navFrom)
}
