/*
 * Sends a magazine's edit requests to the flap server, and each request goes through send. send
 * runs the request on an IO thread, delivers the answer on the main thread, and turns the base
 * response into the caller's observer calls. Most callers pass their own observer. deleteMagazine
 * supplies one that updates the user's magazines and shows the outcome in a dialog.
 */
package helpers

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SocialClient
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import util.CollectionUtil

/** Edits of a magazine's items: its cover (the pinned item) and the removal of an item. */
object MagazineEditor {
    /**
     * Its lines are written only in debug runs.
     */
    val log = FlipLog.create("MagazineEditor")

    /**
     * Pins the item by its social activity id, which makes it the magazine's cover.
     */
    fun promoteToCover(section: Section, item: FeedItem, observer: SocialClient.Observer<Map<String, Any>>) =
        send(FlipboardManager.instance.flapClient.getFlapService().editMagazinePinnedItem(section.sectionId, item.socialActivityId), observer)

    /**
     * The item leaves the magazine when its social activity is removed from the section.
     */
    fun removeItem(section: Section, item: FeedItem, observer: SocialClient.Observer<Map<String, Any>>) =
        send(FlipboardManager.instance.flapClient.getFlapService().removeReply(item.socialActivityId, section.sectionId), observer)

    /** Drops the pinned item, so the magazine's cover is its newest item again. */
    fun resetCover(magazine: Magazine, observer: SocialClient.Observer<Map<String, Any>>) =
        send(FlipboardManager.instance.flapClient.getFlapService().editMagazinePinnedItem(magazine.magazineTarget, null), observer)

    /** Deletes the user's magazine; it leaves the user's magazines. */
    fun deleteMagazine(activity: FlipboardActivity, section: Section, magazineTarget: String) =
        send(FlipboardManager.instance.flapClient.getFlapService().deleteMagazine(magazineTarget), object : SocialClient.Observer<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                val user = FlipboardManager.instance.user
                // Drops the magazine from the ones held in this run and flags them changed, so
                // they are loaded again when next needed.
                user.magazines.removeAll { it.remoteid == section.getRemoteId() }
                user.markMagazinesChanged(true)
                activity.dialogHelper.showSuccess(activity.getString(R.string.done_button))
            }

            override fun onError(message: String) {
                log.debug("deleting the magazine has failed: %s", message)
                activity.dialogHelper.showFailure(activity.getString(R.string.flip_error_delete_failed))
            }
        })

    private fun send(request: Observable<out FlipboardBaseResponse>, observer: SocialClient.Observer<Map<String, Any>>) {
        // Both an answer with success false and a request that fails reach onError, with an empty
        // message when there is none. On success the observer gets an empty map, never the
        // response's data.
        CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(request)).subscribe({ result ->
            if (result.success) observer.onSuccess(emptyMap()) else observer.onError(result.errormessage.orEmpty())
        }, { observer.onError(it.message.orEmpty()) })
    }
}
