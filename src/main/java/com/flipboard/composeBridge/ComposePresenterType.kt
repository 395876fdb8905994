package com.flipboard.composeBridge

/**
 * The type of presenters that can be hosted in [ComposeBridgeActivity].
 */
enum class ComposePresenterType {
    /**
     * Intents carry the ordinal, so reordering entries changes which presenter opens.
     */
    Commentary,
    CustomFeeds,
    CustomFeedsTuning,
    ItemFlip,
    MagazineCreateOrEdit
}
