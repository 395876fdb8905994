/*
 * A checkbox preference drawn with a radio-button widget. Once checked, a click can no longer
 * uncheck it.
 */
package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import flipboard.core.R

class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {

    init {
        widgetLayoutResource = R.layout.preference_widget_radio_button
    }

    override fun onClick() {
        // Don't deselect once selected
        if (!isChecked) {
            super.onClick()
        }
    }
}
