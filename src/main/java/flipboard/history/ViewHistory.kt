package flipboard.history

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.Tooltip
import flipboard.model.FeedItem
import flipboard.service.userSettings
import json.JsonUtil
import torrilia.FeatureFlags
import torrilia.TooltipPrefs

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

    /** Once the user has a history, tells them once (at [anchor] on home) where to find it; true when it showed. */
    @JvmStatic
    fun tryShowViewHistoryEduOnHome(activity: FlipboardActivity, anchor: View): Boolean {
        if (items.isEmpty() || FeatureFlags.isEnabled(EDU_KEY)) return false
        TooltipPrefs.putBoolean(EDU_KEY, true)
        Tooltip(activity, anchor, "top", activity.getColor(R.color.home_title_selected), activity.getString(R.string.view_history_edu), null, true) {}.show()
        return true
    }

    private const val EDU_KEY = "view_history_edu"
}
