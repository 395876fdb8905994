package flipboard.gui.section

import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FeedbackToast
import flipboard.model.FeedItem
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import rxutil.LoggingSingleObserver
import java.net.URI

/** Tasks on an item of a section: seeing less like it, and flagging it. */
object SectionTasks {
    /** Something to see less of: the [type] of thing ("domain", "author", "topic") and which one. */
    class MuteOption(val type: String, val entity: String, val title: String)

    /** What the user can see less of for [item]: its site, its author and its topic, as far as it has them. */
    @JvmStatic
    fun buildMuteOptions(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String): List<MuteOption> = listOfNotNull(
        item.sourceURL?.let { runCatching { URI(it).host }.getOrNull() }?.removePrefix("www.")
            ?.let { MuteOption("domain", it, activity.getString(R.string.show_less_from_format, it)) },
        item.authorDisplayName?.let { MuteOption("author", it, activity.getString(R.string.show_less_from_format, it)) },
        item.topicName?.let { MuteOption("topic", it, activity.getString(R.string.show_less_about_format, it)) },
    )

    /**
     * Asks which of [options] to see less of; the choice goes to the server as a negative
     * preference in the section's context, and the item leaves the section.
     */
    @JvmStatic
    fun showMuteDialog(activity: FlipboardActivity, item: FeedItem, section: Section?, options: List<MuteOption>, navFrom: String) {
        if (options.isEmpty()) return
        AlertDialogFragment().apply {
            setTitle(R.string.show_less_like_this)
            setItems(options.map { it.title }.toTypedArray(), -1)
            setNegativeButton(R.string.cancel_button)
            setListener(object : DialogListener() {
                override fun onItemSelected(dialog: DialogFragment, which: Int) {
                    dialog.dismiss()
                    val option = options[which]
                    send(activity, item, section, R.string.show_less_done, FlipboardManager.instance.flapClient.getFlapService()
                        .setNegativePreference(option.type, option.entity, section?.getRemoteId(), System.currentTimeMillis(), false))
                }
            })
        }.show(activity, "show_less")
    }

    /** Asks to confirm, then flags [item] as inappropriate; the item leaves the section. */
    @JvmStatic
    fun flagItem(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String) {
        AlertDialogFragment().apply {
            setTitle(R.string.flag_inappropriate_confirm_title)
            setMessage(R.string.flag_inappropriate_confirm_message)
            setNegativeButton(R.string.cancel_button)
            setPositiveButton(R.string.flag_inappropriate)
            setListener(object : DialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    val sectionId = item.sectionIdToReportWhenFlagged ?: section?.getRemoteId()
                    send(activity, item, section, R.string.hidden_item_text_marked_inappropriate, FlipboardManager.instance.flapClient.getFlapService()
                        .flagItem(item.socialActivityId, sectionId, item.sourceURL, "inappropriate", null, null))
                }
            })
        }.show(activity, "flag")
    }

    /** Sends [request]; once the server takes it, the item leaves [section] and [doneMessage] shows, else the failure does. */
    private fun send(activity: FlipboardActivity, item: FeedItem, section: Section?, doneMessage: Int, request: Observable<out FlipboardBaseResponse>) {
        request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                if (!it.success) throw IllegalStateException(it.errormessage)
                section?.hideItem(item)
                FeedbackToast.showSuccessToast(activity, activity.getString(doneMessage))
            }
            .doOnError { FeedbackToast.showFailureToast(activity, activity.getString(R.string.generic_social_error_message_generic)) }
            .subscribe(LoggingSingleObserver())
    }
}
