package torrilia

import android.content.Context
import flipboard.model.UserCommsItem
import flipboard.service.userSettings
import json.JsonUtil

/** What the user's in-app messages leave on the device: the messages last fetched, and how many pages of each EDU item were seen. */
object TorriLiaStore {
    private const val ITEMS_KEY = "torrilia_items"

    fun loadItems(context: Context): Map<String, UserCommsItem> =
        JsonUtil.fromJson(userSettings.getString(ITEMS_KEY, null), Array<UserCommsItem>::class.java).orEmpty()
            .filter { it.isValid }.associateBy { it.id!! }

    fun saveItems(items: Collection<UserCommsItem>) {
        userSettings.edit().putString(ITEMS_KEY, JsonUtil.toJson(items)).apply()
    }

    /** How many pages of the EDU item the user has seen; 0 before the first. */
    fun getSeenPages(id: String?): Int = userSettings.getInt("torrilia_seen_pages_$id", 0)

    fun setSeenPages(id: String?, pages: Int) {
        userSettings.edit().putInt("torrilia_seen_pages_$id", pages).apply()
    }
}
