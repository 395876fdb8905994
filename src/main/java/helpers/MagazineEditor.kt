package helpers

import flipboard.model.FeedItem
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SocialClient
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import util.CollectionUtil

/** Edits of a magazine's items: its cover (the pinned item) and the removal of an item. */
object MagazineEditor {
    val log = FlipLog.create("MagazineEditor")

    fun promoteToCover(section: Section, item: FeedItem, observer: SocialClient.Observer<Map<String, Any>>) =
        send(FlipboardManager.instance.flapClient.getFlapService().editMagazinePinnedItem(section.sectionId, item.socialActivityId), observer)

    fun removeItem(section: Section, item: FeedItem, observer: SocialClient.Observer<Map<String, Any>>) =
        send(FlipboardManager.instance.flapClient.getFlapService().removeReply(item.socialActivityId, section.sectionId), observer)

    private fun send(request: Observable<out FlipboardBaseResponse>, observer: SocialClient.Observer<Map<String, Any>>) {
        CollectionUtil.subscribeOnIo(request).subscribe({ result ->
            if (result.success) observer.onSuccess(emptyMap()) else observer.onError(result.errormessage.orEmpty())
        }, { observer.onError(it.message.orEmpty()) })
    }
}
