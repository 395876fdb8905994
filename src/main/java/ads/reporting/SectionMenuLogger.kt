package ads.reporting

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Reports that a section's menu was shown, and from where. */
object SectionMenuLogger {
    fun logSectionMenu(section: Section, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
