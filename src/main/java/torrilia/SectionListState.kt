package torrilia

import flipboard.gui.section.SectionEventBus
import flipboard.service.Section

/** What a screen listing sections keeps of them: whether they loaded, and each one's events. */
interface SectionListState {
    var isLoaded: Boolean
    var hasPendingUpdate: Boolean
    val sectionStates: MutableMap<Section, SectionEventBus>

    fun getNavKey(): String
}
