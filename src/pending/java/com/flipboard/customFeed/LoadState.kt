package com.flipboard.customFeed

/**
 * Control state of a request for items
 */
sealed class LoadState {

    /**
     * A section is still trying to load
     */
    data object Loading : LoadState()

    /**
     * Returned either when no sources have been entered, or when all sources are out of the loading
     * state (sections are being loaded and feed is finished)
     */
    open class Resolved : LoadState()

    /**
     * The section is finished loading and has no items
     */
    object Empty : Resolved()

    /**
     * The section finished loading but had an error
     */
    @Suppress("unused")
    data class Error(val message: String) : LoadState()

    /**
     * The section completely finished
     */
    object Completed : Resolved()
}
