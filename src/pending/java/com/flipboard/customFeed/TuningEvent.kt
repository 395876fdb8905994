/*
 * Sealed event hierarchy in which every event carries a TuningMode. Selection and deselection
 * extend the open FilterEvent, while message and clear events extend the base directly.
 */
package com.flipboard.customFeed

sealed class TuningEvent(val filter: TuningMode) {

    open class FilterEvent(filter: TuningMode) : TuningEvent(filter = filter)
    class DeselectedEvent(filter: TuningMode) :
        FilterEvent(filter = filter)

    class SelectedEvent(filter: TuningMode) : FilterEvent(filter = filter)
    class MessageEvent(val message: String, filter: TuningMode) :
        TuningEvent(filter = filter)

    class ClearEvent(filter: TuningMode) : TuningEvent(filter = filter)
}
