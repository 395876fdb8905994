package flipboard.history

import flipboard.model.FeedItem
import flipboard.service.userSettings
import json.JsonUtil

/** The items the user opened, most recent first, kept in the user's settings. */
object ViewHistory {
    private const val KEY = "view_history"

    val items: List<FeedItem>
        get() = userSettings.getString(KEY, null)?.let { JsonUtil.getGson().fromJson(it, Array<FeedItem>::class.java).toList() }.orEmpty()

    /** Puts [item] first; an item opened before moves up rather than showing twice. */
    @JvmStatic
    fun addItem(item: FeedItem) {
        val history = listOf(item) + items.filter { it.id != item.id }
        userSettings.edit().putString(KEY, JsonUtil.toJson(history)).apply()
    }
}
