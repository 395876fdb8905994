package flipboard.service

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import util.CollectionUtil

/** Likes and shares of an item on its service, through the flap server; the observer hears the outcome on the main thread. */
class SocialClient {
    interface Observer<T> {
        fun onSuccess(result: T)
        fun onError(message: String)
    }

    fun likeItem(user: User, liked: Boolean, section: Section, item: FeedItem, observer: ServiceObserver) {
        val oid = item.socialActivityId ?: return observer.onError("no oid")
        val api = FlipboardManager.instance.flapClient.getFlapService()
        send(if (liked) api.likeItem(oid) else api.unlikeItem(oid), item, observer)
    }

    fun shareItem(user: User, section: Section, item: FeedItem, observer: Observer<Map<String, Any>>) {
        val oid = item.socialActivityId ?: return observer.onError("no oid")
        send(FlipboardManager.instance.flapClient.getFlapService().getShareInfo(oid), item, observer)
    }

    private fun send(request: Observable<out flipboard.model.FlapObjectResult<Any>>, item: FeedItem, observer: Observer<Map<String, Any>>) {
        CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(request)).subscribe({ result ->
            when {
                result.success -> observer.onSuccess(mapOf("oid" to item.socialActivityId.orEmpty()))
                observer is ServiceObserver -> observer.onServiceError(item.service ?: "flipboard", result.errormessage.orEmpty())
                else -> observer.onError(result.errormessage.orEmpty())
            }
        }, { observer.onError(it.message.orEmpty()) })
    }
}

/** An observer of a social action started from a screen; a refusal by the service counts as an error unless it says otherwise. */
abstract class ServiceObserver : SocialClient.Observer<Map<String, Any>> {
    abstract fun getActivity(): FlipboardActivity

    open fun onServiceError(service: String, errorMessage: String) = onError(errorMessage)
}
