// Stand-in for a vendor ad SDK's item handler that no registry serves: it only records that it was
// registered, so the app's start runs. It serves no ads, so it takes no tap on an item.
package ads

import android.app.Activity
import android.app.Application
import flipboard.model.FeedItem
import flipboard.service.Section
import video.ListEntry

object ItemAdHandler {
    var isRegistered: Boolean = false
        private set

    @JvmStatic
    fun register(application: Application) {
        isRegistered = true
    }

    /** Whether the SDK took the tap on [item]: never, having no ad of its own. */
    @JvmStatic
    fun handleItemClick(activity: Activity, section: Section, item: ListEntry<FeedItem>, navFrom: String, position: Int, isItemPromoted: Boolean): Boolean = false
}
