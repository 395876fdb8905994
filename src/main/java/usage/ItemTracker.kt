package usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object ItemTracker {
    /** A usage event about [item] as seen in [section]; [service] is the item's service, which the usage log keeps no field for. */
    @JvmStatic
    fun createItemEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section, item: FeedItem, service: String?): UsageEvent =
        UsageEvent.create(action, category)
            .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
            .set(UsageEvent.CommonEventData.item_id, item.id)
}
