/*
 * Enumerates five custom-feed steps; ordinals follow declaration order, starting at Landing.
 */
package com.flipboard.customFeed

enum class CustomFeedStep {
    Landing,
    ReviewSources,
    AddSources,
    ReviewFilters,
    AddFilters
}
