@file:JvmName("UrlOpener")

package torrilia

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import flipboard.service.Section
import flipboard.util.FlipLog

/** Opens [url] in the device's browser; [section] and [navFrom] say where it was opened from. */
fun openUrl(activity: Activity, section: Section?, url: String?, navFrom: String?) {
    if (url == null) return
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        FlipLog.main.warning("no browser for $url from ${section?.getRemoteId() ?: navFrom}")
    }
}
