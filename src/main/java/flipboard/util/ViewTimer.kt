package flipboard.util

import android.os.SystemClock

/**
 * Times a page of the detail screen: the time it is shown, less the time the screen is paused
 * ([excludedTime]).
 */
class ViewTimer {
    /** What the detail screen hears of its web page. */
    interface Callbacks {
        /** The page [url] finished loading; [enableActions] tells that it is the item's own page. */
        fun onPageFinished(url: String, enableActions: Boolean)

        /** The page takes touches ([enabled]) or not, while it loads. */
        fun onTouchChanged(enabled: Boolean)

        /** The user followed a link out of the item's page. */
        fun onLinkClicked()

        /** The user left the item's page after [timeSpentMs] on it. */
        fun onPageLeft(timeSpentMs: Long)
    }

    private val startedAt = SystemClock.elapsedRealtime()
    private var pausedAt = 0L
    private var excluded = 0L

    fun pause() {
        if (pausedAt == 0L) pausedAt = SystemClock.elapsedRealtime()
    }

    fun resume() {
        if (pausedAt != 0L) {
            excluded += SystemClock.elapsedRealtime() - pausedAt
            pausedAt = 0L
        }
    }

    /** The time the page was not shown (paused), in ms. */
    fun excludedTime(): Long = excluded + if (pausedAt != 0L) SystemClock.elapsedRealtime() - pausedAt else 0L

    /** The time the page was shown, in ms. */
    fun timeSpent(): Long = SystemClock.elapsedRealtime() - startedAt - excludedTime()
}
