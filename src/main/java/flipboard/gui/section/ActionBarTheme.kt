package flipboard.gui.section

import androidx.annotation.ColorRes
import flipboard.core.R

/** The colours of an item's action bar, by the service the item's actions go to. */
enum class ActionBarTheme(@ColorRes val activeColor: Int) {
    FLIPBOARD(R.color.brand_red),
    OTHER(R.color.action_bar_active_other);

    companion object {
        @JvmStatic
        fun forService(service: String): ActionBarTheme = if (service == "flipboard") FLIPBOARD else OTHER
    }
}
