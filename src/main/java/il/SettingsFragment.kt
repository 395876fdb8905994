package il

import androidx.annotation.XmlRes
import androidx.preference.PreferenceFragmentCompat
import storage.PrefsUtil

/** A settings screen from a preference XML; its values are kept in the app's settings (flipboard_settings), where the code reads them. */
abstract class SettingsFragment(@XmlRes private val preferences: Int) : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: android.os.Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = PrefsUtil.Name.flipboard_settings.name
        setPreferencesFromResource(preferences, rootKey)
    }
}
