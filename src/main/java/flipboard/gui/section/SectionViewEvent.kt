package flipboard.gui.section

/** [timeSpent] ms were spent in an item of the section [sectionId]. */
data class SectionViewEvent(val sectionId: String, val timeSpent: Long)
