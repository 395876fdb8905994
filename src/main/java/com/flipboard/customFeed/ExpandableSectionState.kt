/*
 * Lists an expandable section's modes; LandingPageUiState starts at Default.
 */
package com.flipboard.customFeed

enum class ExpandableSectionState {
    Default,
    EditTitle,
    Sources,
    Filters
}
