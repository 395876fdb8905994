/*
 * Holds landing page flags, all false by default, plus the expandable section mode.
 */
package com.flipboard.customFeed

data class LandingPageUiState(
    val titleComplete: Boolean = false,
    val hasSources: Boolean = false,
    val showLoading: Boolean = false,
    val feedFinished: Boolean = false,
    val expandableSectionState: ExpandableSectionState = ExpandableSectionState.Default
) {
    /**
     * True only when both flags hold.
     */
    fun hasTitleAndSources() = titleComplete && hasSources
}
