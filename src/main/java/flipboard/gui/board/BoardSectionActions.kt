/*
 * Logs a section tap-action event, then opens the custom feed builder for a board.
 */
package flipboard.gui.board

import com.flipboard.customFeed.CustomFeedNavigator
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object BoardSectionActions {
    /** Opens the personalization of the board [section] (the custom feed builder). */
    @JvmStatic
    fun launch(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
            .set(UsageEvent.CommonEventData.method, method)
            .submit()
        // This runs after the event is submitted; navFrom goes only to the navigator, and method
        // only to the event.
        CustomFeedNavigator.openCustomFeedForSection(activity, section, navFrom)
    }
}
