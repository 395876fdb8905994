/*
 * Listens to user events for the life of an activity and acts on them on the main thread. A
 * topic-section request opens or creates a board for that topic. A refresh request passes the
 * user's current unread notification count to the caller's callback.
 */
package flipboard.gui

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.findOrCreateBoardForTopic
import flipboard.service.FlipboardManager
import flipboard.service.SectionTopicRequest
import flipboard.service.User
import flipboard.service.UserRefreshRequest
import flipboard.service.UserRequest
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate
import rxutil.bindActivityCompose
import extensions.observeOnMain

object NotificationBadgeObserver {
    fun observeNotificationCount(activity: FlipboardActivity, onNotificationsCountChanged: (Int) -> Unit) {
        // Events are filtered before the switch to the main thread, and the work runs in doOnNext,
        // so subscribe() needs no consumer.
        User.EVENTS.observable.filter(NotificationEventFilter).bindActivityCompose(activity).observeOnMain()
                .doOnNext(NotificationEventHandler(activity, onNotificationsCountChanged))
                .subscribe()
    }

    private object NotificationEventFilter : Predicate<UserRequest> {
        override fun test(t: UserRequest) = isNotificationEvent(t)
        fun isNotificationEvent(t: UserRequest) = t is SectionTopicRequest || t is UserRefreshRequest
    }

    private class NotificationEventHandler(val activity: FlipboardActivity, private val onNotificationsCountChanged: (Int) -> Unit) : Consumer<UserRequest> {
        override fun accept(t: UserRequest) = handleEvent(t)
        fun handleEvent(t: UserRequest) {
            // The filter passes only these two request types, so the else branch is not reached.
            when (t) {
                is SectionTopicRequest -> findOrCreateBoardForTopic(activity, t.section, t.rootTopicId, t.title)
                is UserRefreshRequest -> onNotificationsCountChanged(FlipboardManager.instance.user.notificationsUnreadCount)
                else -> {}
            }
        }
    }
}
