package experiments

import flipboard.service.flipboardSettings

/** Experiments of the app's screens, each on when the app's settings say so. */
object ExperimentFlags {
    class Flag(private val key: String) {
        fun isEnabled(): Boolean = flipboardSettings.getBoolean(key, false)
    }

    /** The detail screen's bars hide while its page scrolls. */
    @JvmField
    val hideOnScroll = Flag("hide_on_scroll_experiment")

    /** The ad SDK's item handler is offered the taps on a section's items first. */
    @JvmField
    val adItemClicks = Flag("ad_item_clicks")
}
