/*
 * Builds and submits usage events for the magazine and board maker: one when it is opened, and one
 * for each board or magazine create attempt, with success given as 1 or 0. Each call makes a fresh
 * UsageEvent, sets its fields and submits it at once, so no state is kept between calls and the
 * order of calls does not matter.
 */
package analytics

import flipboard.model.TocSection
import flipboard.service.MagazineVisibility
import flipboard.toolbox.usage.UsageEvent

/** The usage events of the magazine and board maker. */
object CreateMagazineTracker {
    @JvmStatic
    fun trackOpened(sectionId: String?, rootTopicId: String?, navFrom: String?) {
        // The section id falls back to the root topic id when the section id is null, so an event
        // opened from a topic still carries an id.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.section_id, sectionId ?: rootTopicId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}

/** A board of the [source] kind was made (success 1) or not (0). */
fun logBoardCreate(source: String, success: Int, navFrom: String?, board: TocSection? = null) {
    // board is optional, so a failed create (success 0) is logged with a null section id.
    UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.section)
        .set(UsageEvent.CommonEventData.type, source)
        .set(UsageEvent.CommonEventData.success, success)
        .set(UsageEvent.CommonEventData.nav_from, navFrom)
        .set(UsageEvent.CommonEventData.section_id, board?.remoteid)
        .submit()
}

/** A magazine was made (success 1) or not (0). */
fun logMagazineCreate(visibility: MagazineVisibility, success: Int, navFrom: String?, descriptionLength: Int?, magazineId: String? = null, title: String? = null) {
    // Only privateMagazine reports private_mag; every other visibility reports public_mag. The
    // description length goes in the number_items field.
    UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
        .set(UsageEvent.CommonEventData.type, if (visibility == MagazineVisibility.privateMagazine) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
        .set(UsageEvent.CommonEventData.success, success)
        .set(UsageEvent.CommonEventData.nav_from, navFrom)
        .set(UsageEvent.CommonEventData.number_items, descriptionLength)
        .set(UsageEvent.CommonEventData.magazine_id, magazineId)
        .set(UsageEvent.CommonEventData.magazine_name, title)
        .submit()
}
