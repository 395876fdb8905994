/*
 * Receives custom tab menu broadcasts and forwards the clicked view id and the menu action text to
 * CustomTabsHandler.
 */
package com.flipboard.customTabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import customtabs.CustomTabsHandler

class CustomTabsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing clicked id arrives as -1, and a missing action string is passed on as null.
        val buttonClickedIdIndex = intent.getIntExtra("android.support.customtabs.extra.EXTRA_REMOTEVIEWS_CLICKED_ID", -1)
        val menuItemText = intent.getStringExtra("extra_menu_item_action")

        CustomTabsHandler.onMenuItemClicked(context, buttonClickedIdIndex, menuItemText)
    }
}
