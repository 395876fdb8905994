package torrilia

import flipboard.toolbox.usage.UsageEvent

object BoardUsageEvents {
    /** A usage event of the board maker. */
    @JvmStatic
    fun createEvent(action: UsageEvent.EventAction): UsageEvent =
        UsageEvent.create(action, UsageEvent.EventCategory.section).set(UsageEvent.CommonEventData.type, "board")
}
