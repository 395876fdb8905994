package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import flipboard.core.R
import io.reactivex.rxjava3.core.Observable

/** A notification of the app, posted under [notificationId] once [buildNotification] has made it. */
abstract class NotificationTemplate(private val notificationId: Int) {
    abstract fun buildNotification(context: Context, channelID: String): Observable<Notification>

    /** Builds the notification and posts it in the channel [channelId] (made on first use). */
    fun show(context: Context, channelId: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(NotificationChannel(channelId, context.getString(R.string.notification_channel_general), NotificationManager.IMPORTANCE_DEFAULT))
        }
        Observable.defer { buildNotification(context, channelId) }.subscribe({ manager.notify(notificationId, it) }, { })
    }
}
