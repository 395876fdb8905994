/*
 * Carries where an item action is taken, and offers leaving a group behind a confirmation.
 * deleteGroup builds an alert naming the section, and only its positive button starts the work.
 * The unjoin request runs on an io thread and its result comes back on the main thread. There the
 * section stops being a favourite, the user sees success or failure, and one usage event records
 * the outcome.
 */
package flipboard.gui.section

import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rxutil.LoggingSingleObserver
import util.CollectionUtil
import util.StringFormatter

/** Where an item action is taken: the screen, the section shown, and the place usage reports ([usageSourceNavFrom]). */
class ActionContext(val activity: FlipboardActivity, val section: Section?, val usageSourceNavFrom: String) {
    companion object {
        /** Confirms, then leaves the group [groupId] on flap; it leaves the user's home too. */
        @JvmStatic
        fun deleteGroup(section: Section, activity: FlipboardActivity, groupId: String, navMethod: UsageEvent.MethodEventData, navFrom: String) {
            val dialog = AlertDialogFragment()
            dialog.setTitle(activity.getString(R.string.delete_section_alert_title))
            // The section's title fills the format, so the user sees which group goes.
            dialog.setMessage(StringFormatter.format(activity.getString(R.string.delete_section_alert_message_format), section.title))
            dialog.setPositiveButton(R.string.delete_button)
            dialog.setNegativeButton(R.string.cancel_button)
            dialog.setListener(object : DialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    // Each non-completion event sends one usage event, with success 1 after a
                    // result and 0 after an error; completion is skipped so a result is not
                    // counted twice. The favourite flag is cleared only after flap answers, so a
                    // failed request leaves it as it was.
                    CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(FlipboardManager.instance.flapClient.getFlapService().unjoinCommunity(groupId)))
                        .doOnNext { section.isFavorite = false }
                        .doOnNext { activity.dialogHelper.showSuccess(activity.getString(R.string.done_button)) }
                        .doOnError { activity.dialogHelper.showFailure(activity.getString(R.string.flip_error_delete_failed)) }
                        .doOnEach { event ->
                            if (!event.isOnComplete) UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.magazine)
                                .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.delete)
                                .set(UsageEvent.CommonEventData.method, navMethod)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .set(UsageEvent.CommonEventData.success, if (event.isOnNext) 1 else 0)
                                .submit()
                        }
                        .subscribe(LoggingSingleObserver())
                }
            })
            // Nothing is sent until the user confirms in this dialog.
            dialog.show(activity, "delete_group")
        }
    }
}
