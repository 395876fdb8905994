package il

import android.os.Bundle
import androidx.preference.Preference
import app.di.LocaleManager
import flipboard.core.R

/** The settings: language, regional edition, layout density, and the other targets of FLPreferenceActivity. */
class MainSettingsFragment : SettingsFragment(R.xml.settings_main) {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        // The override is saved at once and applied when the app next starts.
        val locale = findPreference<Preference>("locale_override")!!
        locale.summary = localeSummary()
        locale.setOnPreferenceClickListener {
            LocaleManager.showLocalePicker(requireContext()) { locale.summary = localeSummary() }
            true
        }
    }

    private fun localeSummary() = LocaleManager.currentLocaleOverride ?: getString(R.string.settings_locale_automatic)
}
