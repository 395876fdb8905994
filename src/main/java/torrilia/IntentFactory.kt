package torrilia

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.app.Activity
import android.content.Context
import app.drawer.ServiceMenuActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.model.ConfigService
import flipboard.model.SectionListItem
import json.JsonUtil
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

    /** A page of a connected service's lists ([pageKey]) in the service's menu screen. */
    @JvmStatic
    fun openServicePage(activity: Activity, service: ConfigService, pageKey: String, title: String?) =
        activity.startActivity(ServiceMenuActivity.createIntent(activity, service.id, pageKey, title, null))

    /** A folder of a service's lists: its children in the service's menu screen. */
    @JvmStatic
    fun openServiceItem(activity: Activity, service: ConfigService, item: SectionListItem) =
        activity.startActivity(ServiceMenuActivity.createIntent(activity, service.id, null, item.title, JsonUtil.toJson(item)))

    /** The app's start, for a user who has no home yet (not signed in). */
    @JvmStatic
    fun createIntent(context: Context, navFrom: String): Intent = LaunchActivity.createIntent(context, navFrom)
}
