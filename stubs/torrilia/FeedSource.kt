// Stand-in for a vendor content-feed SDK that no registry serves: it records that it was started,
// so the app's start runs, and opens a carousel item's page in the browser. It fetches nothing.
package torrilia

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import flipboard.model.FeedItem
import flipboard.service.Section

object FeedSource {
    var appToken: String? = null
        private set

    @JvmStatic
    fun start(application: Application, appToken: String) {
        this.appToken = appToken
    }

    /** Opens the item of [builder] from the page of [options]: its web page. */
    @JvmStatic
    fun navigate(options: LayoutItemOptions, builder: ItemNavigationOptions.ItemNavigationOptionsBuilder) {
        val url = builder.item.sourceURL ?: return
        options.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/** Where the SDK's item is opened from: the page's screen and section, and the place it was tapped. */
class LayoutItemOptions(val activity: Activity, val section: Section, val navFrom: String)

class ItemNavigationOptions {
    class ItemNavigationOptionsBuilder(val item: FeedItem, val fromBriefing: Boolean, val animate: Boolean, val openComments: Boolean)
}
