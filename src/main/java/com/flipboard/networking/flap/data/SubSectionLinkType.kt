package com.flipboard.networking.flap.data

/**
 * Defines the different types of sub-section links available
 */
enum class SubSectionLinkType(val responseValue: String) {
    /**
     * Changing a responseValue makes the matching server values decode as UNKNOWN.
     */
    EXCLUDED("excluded"),
    FEATURED("featured"),
    FILTERED("filtered"),
    LINKED_MAGAZINE("linkedMagazine"),
    SOURCE("source"),

    // Only used when a new server response is sent that hasn't been added yet
    UNKNOWN("");

    companion object {
        fun fromResponseValue(response: String?): SubSectionLinkType {
            if (response == null) {
                // If a link type isn't provided, these are regular source entries
                return SOURCE
            }

            // Exact, case-sensitive match on responseValue; new server values fall back to UNKNOWN
            // instead of throwing.
            return entries.find { subSectionLink -> subSectionLink.responseValue == response }
                ?: UNKNOWN
        }
    }
}
