package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import flipboard.core.R

/**
 * Uses the radio button widget layout. The override below keeps a selected entry selected.
 */
class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {

    init {
        R0(R.layout.preference_widget_radio_button)
    }

    override fun Z() {
        // Don't deselect once selected
        if (!X0()) {
            super.Z()
        }
    }
}
