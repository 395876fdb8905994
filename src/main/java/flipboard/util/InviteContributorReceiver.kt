/*
 * Receives the broadcast that the share chooser sends once the user picks an app for a contributor
 * invite, and reports it as one share event in the magazine category. createIntent builds the
 * intent the chooser fires, and onReceive reads those extras back into the event's fields.
 */
package flipboard.util

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import flipboard.toolbox.usage.UsageEvent

/** Hears which app a contributor invite went out through (the share chooser's callback) and logs it. */
class InviteContributorReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val chosen = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
        // Each extra is read under the key createIntent put it with. A missing extra is null, and
        // set drops a null field, so an invite whose chosen app is unknown is sent without
        // target_id.
        UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.magazine_id, intent.getStringExtra(EXTRA_REMOTE_ID))
            .set(UsageEvent.CommonEventData.url, intent.getStringExtra(EXTRA_INVITE_LINK))
            .set(UsageEvent.CommonEventData.target_id, chosen?.packageName)
            .set(UsageEvent.CommonEventData.nav_from, intent.getStringExtra(EXTRA_NAV_FROM))
            .submit()
    }

    companion object {
        private const val EXTRA_REMOTE_ID = "remote_id"
        private const val EXTRA_INVITE_LINK = "invite_link"
        private const val EXTRA_NAV_FROM = "nav_from"

        fun createIntent(context: Context, remoteId: String, headerImageUrl: String?, inviteLink: String, navFrom: String): Intent =
            Intent(context, InviteContributorReceiver::class.java)
                .putExtra(EXTRA_REMOTE_ID, remoteId)
                .putExtra("header_image_url", headerImageUrl)
                .putExtra(EXTRA_INVITE_LINK, inviteLink)
                .putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
