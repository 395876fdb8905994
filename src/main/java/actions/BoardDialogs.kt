/*
 * Shows the dialog for a board that could not be created, with the board's title formatted into
 * the dialog title and retry and cancel buttons; only the positive button calls back into the
 * caller.
 */
package actions

import dialogs.AlertDialogFragment
import dialogs.DialogListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R

object BoardDialogs {
    /** The board [title] could not be made: offers to [retry]. */
    @JvmStatic
    fun show(activity: FlipboardActivity, title: String?, retry: () -> Unit) {
        val dialog = AlertDialogFragment()
        dialog.setTitle(activity.getString(R.string.board_create_failed_title, title))
        dialog.setMessage(R.string.please_try_again_later)
        dialog.setPositiveButton(R.string.retry_button)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setListener(object : DialogListener() {
            // Only onPositive is overridden, so cancel runs none of the caller's code.
            override fun onPositive(dialog: androidx.fragment.app.DialogFragment) = retry()
        })
        dialog.show(activity, "board_create_failed")
    }
}
