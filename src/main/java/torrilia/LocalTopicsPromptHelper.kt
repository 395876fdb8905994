/*
 * Shows a one-time dialog offering local topics; choosing Continue asks for the coarse location
 * permission. shouldShowLocalTopicsPrompt decides whether to show the dialog and shows it.
 * onActivityResultFor logs the answer to the request that used the same request code as a usage
 * event.
 */
package torrilia

import android.Manifest
import android.app.Activity
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.toolbox.usage.UsageEvent

/** Offers local topics once: the user lets the app know the device's rough location. */
object LocalTopicsPromptHelper {
    private const val SHOWN_KEY = "local_topics_prompt"
    /**
     * Ties the permission request made from the dialog to its answer in onActivityResultFor.
     */
    private const val REQUEST_CODE_LOCATION = 4711

    @JvmStatic
    fun shouldShowLocalTopicsPrompt(activity: FlipboardActivity, navFrom: String): Boolean {
        // Returns false without showing anything when the flag is set or a location can already be
        // read.
        if (FeatureFlags.isEnabled(SHOWN_KEY) || LocationHelper.getLastKnownLocation() != null) return false
        // The mark is written before the dialog appears, whatever the user then answers.
        TooltipPrefs.putBoolean(SHOWN_KEY, true)
        val dialog = AlertDialogFragment()
        dialog.setTitle(R.string.local_topics_prompt_title)
        dialog.setMessage(R.string.local_topics_prompt_message)
        dialog.setPositiveButton(R.string.continue_button)
        dialog.setNegativeButton(R.string.not_now_button)
        dialog.setListener(object : DialogListener() {
            // Only the positive button has an override here, so only Continue asks for the
            // permission.
            override fun onPositive(dialog: androidx.fragment.app.DialogFragment) =
                activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_CODE_LOCATION)
        })
        dialog.show(activity, "local_topics_prompt")
        // True means the dialog was shown by this call.
        return true
    }

    /** The answer to the prompt, reported as a usage event. */
    @JvmStatic
    fun onActivityResultFor(activity: FlipboardActivity, requestCode: Int, resultCode: Int, navFrom: String) {
        // Answers to other requests pass through untouched.
        if (requestCode != REQUEST_CODE_LOCATION) return
        // success is 1 only for RESULT_OK; any other result code is logged as 0.
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, SHOWN_KEY)
            .set(UsageEvent.CommonEventData.success, if (resultCode == Activity.RESULT_OK) 1 else 0)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
