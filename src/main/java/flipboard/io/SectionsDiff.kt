package flipboard.io

import flipboard.service.Section

/** The sections that came into the user's home and those that left it. */
data class SectionsDiff(val added: List<Section>, val removed: List<Section>)
