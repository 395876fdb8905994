package privacy

import dialogs.AlertDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.config

object PrivacyPolicyChecker {
    private const val SEEN_POLICY_KEY = "privacy_policy_seen_url"

    /** Tells the user once that the privacy policy (its address in the config) changed since the last one seen; true when it did. */
    @JvmStatic
    fun shouldShowPrivacyChange(activity: FlipboardActivity): Boolean {
        val policy = config.privacyPolicyURLString ?: return false
        val prefs = FlipboardManager.instance.preferences
        val seen = prefs.getString(SEEN_POLICY_KEY, null)
        prefs.edit().putString(SEEN_POLICY_KEY, policy).apply()
        if (seen == null || seen == policy) return false
        val dialog = AlertDialogFragment()
        dialog.setTitle(R.string.privacy_policy_changed_title)
        dialog.setMessage(activity.getString(R.string.privacy_policy_changed_message, policy))
        dialog.setPositiveButton(R.string.ok_button)
        dialog.show(activity, "privacy_policy_changed")
        return true
    }
}
