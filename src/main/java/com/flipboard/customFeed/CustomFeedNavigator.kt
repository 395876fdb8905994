/*
 * Opens the custom feed screens: each method asks a presenter for an Intent and starts it at once,
 * passing navFrom through unchanged.
 */
package com.flipboard.customFeed

import androidx.activity.ComponentActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

object CustomFeedNavigator {
    fun openCustomFeed(activity: FlipboardActivity, navFrom: String) {
        // This is the same intent builder as openCustomFeedForSection, but with section set to
        // null.
        val intent = CustomFeedPresenter.buildIntent(context = activity, section = null, navFrom = navFrom)
        activity.startActivity(intent)
    }

    fun openCustomFeedForSection(activity: FlipboardActivity, section: Section, navFrom: String) {
        val intent = CustomFeedPresenter.buildIntent(context = activity, section = section, navFrom = navFrom)
        activity.startActivity(intent)
    }

    fun openCustomFeedTuning(activity: ComponentActivity, item: FeedItem, section: Section, navFrom: String) {
        activity.startActivity(CustomFeedTuningPresenter.createIntent(activity, item, section, navFrom))
    }
}
