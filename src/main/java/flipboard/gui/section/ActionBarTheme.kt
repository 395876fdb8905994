package flipboard.gui.section

import androidx.annotation.ColorRes
import flipboard.core.R

/** The colours of an item's action bar, and its service's own action, by the service the item's actions go to. */
enum class ActionBarTheme(@ColorRes val activeColor: Int, val extraAction: CoreActionType?) {
    FLIPBOARD(R.color.brand_red, null),
    MASTODON(R.color.action_bar_active_other, CoreActionType.MASTODON_BOOST),
    OTHER(R.color.action_bar_active_other, CoreActionType.EXTERNAL_REPOST);

    companion object {
        @JvmStatic
        fun forService(service: String): ActionBarTheme = when (service) {
            "flipboard" -> FLIPBOARD
            "mastodon" -> MASTODON
            else -> OTHER
        }
    }
}
