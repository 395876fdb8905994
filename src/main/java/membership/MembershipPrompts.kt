/*
 * Shows a join dialog for a community section. Confirming sends a join request to flap on the IO
 * thread and handles the result on the main thread. A success marks the section's meta as a member
 * and saves it; any error or unsuccessful result shows a failure toast.
 */
package membership

import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FeedbackToast
import flipboard.service.FlipboardManager
import flipboard.service.Section
import util.CollectionUtil

/** Asks a user who is not a member of a community group to join it before taking part. */
object MembershipPrompts {
    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        AlertDialogFragment().apply {
            setTitle(activity.getString(R.string.join_group_title, section.title))
            setMessage(R.string.join_group_message)
            setNegativeButton(R.string.cancel_button)
            setPositiveButton(R.string.join_group_button)
            setListener(object : DialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    // Throwing from the success handler for a result without success sends that
                    // result to the error handler. It then gets the same toast as a network
                    // failure.
                    CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(FlipboardManager.instance.flapClient.getFlapService().joinCommunity(section.getRemoteId())))
                        .subscribe({ result ->
                            if (!result.success) throw IllegalStateException(result.errormessage)
                            // Membership is recorded locally only after flap confirms it, and
                            // saveMeta persists that flag.
                            section.meta.isMember = true
                            section.saveMeta()
                        }, { FeedbackToast.showFailureToast(activity, activity.getString(R.string.generic_social_error_message_generic)) })
                }
            })
            show(activity, "join_group")
        }
    }
}
