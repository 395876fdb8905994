/*
 * Shows a retry dialog after adding or removing a home section failed, with the section's title
 * filled into the message; the caller's retry runs only from the positive button.
 */
package ads.reporting

import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import util.StringFormatter

/** Home changed elsewhere while a section was being added or removed: offers to do it again. */
object FavoriteUpdateAction {
    fun run(activity: FlipboardActivity, title: String?, retry: () -> Unit) {
        val dialog = AlertDialogFragment()
        dialog.setTitle(R.string.home_update_failed_title)
        // A null title is formatted as the empty string, so the message is still built.
        dialog.setMessage(StringFormatter.format(activity.getString(R.string.home_update_failed_message_format), title.orEmpty()))
        dialog.setPositiveButton(R.string.retry_button)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setListener(object : DialogListener() {
            override fun onPositive(dialog: DialogFragment) = retry()
        })
        dialog.show(activity, "favorite_update")
    }
}
