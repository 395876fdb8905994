package com.flipboard.customFeed

/**
 * Part of FilteredFeedSource equality, so one source may appear under both values.
 */
enum class FilterType{
    Inclusive, // Include these topics
    @Suppress("unused")
    Exclusive; // Exclude these topics

}
