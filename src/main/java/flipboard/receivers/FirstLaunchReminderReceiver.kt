/*
 * A one-shot reminder: scheduleReminder sets an alarm one day ahead that broadcasts to this
 * receiver, and cancelReminder drops it through an equal PendingIntent. When the broadcast
 * arrives, onReceive posts a notification only while the first launch is still unfinished. Tapping
 * the notification opens the category picker with extras marking the reminder as its source and
 * asking for start page 1. onOpenedFromReminder only logs a usage event.
 */
package flipboard.receivers

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.format.DateUtils
import androidx.core.app.NotificationCompat
import flipboard.activities.FirstLaunchCategoryPickerActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Reminds a user who left the first launch unfinished: a day later a notification offers to go on
 * picking categories, unless the first launch is over by then.
 */
class FirstLaunchReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Checked on delivery, since the first launch may have finished after the alarm was set.
        if (!FlipboardManager.instance.shouldShowFirstLaunch()) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O; asking for one with an existing id again is
            // allowed on each delivery.
            manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.first_launch_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The activity starts from outside any activity's task, so it needs a new task.
        val open = Intent(context, FirstLaunchCategoryPickerActivity::class.java)
            .putExtra("extra_from_reminder_notification", true)
            .putExtra("extra_first_launch_start_page", 1)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.first_launch_reminder_title))
            .setContentText(context.getString(R.string.first_launch_reminder_text))
            .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .build()
        // A fixed id makes a repeated delivery replace the notification instead of adding a second
        // one.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL = "first_launch_reminder"
        private const val NOTIFICATION_ID = 1337

        /**
         * The same component and request code 0 give equal PendingIntents each call, so cancel
         * finds the alarm that scheduleReminder set.
         */
        private fun alarm(context: Context) = PendingIntent.getBroadcast(context, 0,
            Intent(context, FirstLaunchReminderReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        /**
         * RTC does not wake the device, and scheduling again replaces the earlier alarm, since the
         * PendingIntent is the same.
         */
        @JvmStatic
        fun scheduleReminder(context: Context) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                .set(AlarmManager.RTC, System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS, alarm(context))
        }

        @JvmStatic
        fun cancelReminder(context: Context) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarm(context))
        }

        @JvmStatic
        fun onOpenedFromReminder() {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.nav_from, "first_launch_reminder")
                .submit()
        }
    }
}
