package il

import android.os.Bundle
import androidx.preference.Preference
import app.di.LocaleManager
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.core.R
import flipboard.service.FlipboardManager

/** The settings: the accounts and account pages, language, regional edition, layout density, and the other targets of FLPreferenceActivity. */
class MainSettingsFragment : SettingsFragment(R.xml.settings_main) {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        // the connected services for anyone; the account's own pages for a signed-in user
        findPreference<Preference>("accounts")!!.intent = GenericFragmentActivity.createIntent(requireContext(), getString(R.string.connected_accounts), 2, "settings")
        val signedIn = FlipboardManager.instance.isLoggedIn()
        findPreference<Preference>("edit_profile")!!.isVisible = signedIn
        for (page in listOf("change_email", "update_password")) findPreference<Preference>(page)!!.apply {
            intent = GenericActivity.createIntent(requireContext(), page, "settings")
            isVisible = signedIn
        }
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
