/*
 * Reports, as a usage event, that the user entered a magazine, with where they came from, the
 * section and how they got there.
 */
package usage

import flipboard.toolbox.usage.UsageEvent

object UsageTracker {
    /** The user opened the magazine editor from [navFrom], by [method]. */
    @JvmStatic
    fun trackEnter(navFrom: String?, sectionId: String?, method: UsageEvent.MethodEventData?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.section_id, sectionId)
            .set(UsageEvent.CommonEventData.method, method)
            .submit()
    }
}
