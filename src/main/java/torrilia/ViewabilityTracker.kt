package torrilia

import android.os.SystemClock

/** Follows how long an ad is seen: its impression when first seen, how long each time it was. */
class ViewabilityTracker(private val listener: ViewabilityListener) {
    interface ViewabilityListener {
        fun reportImpression()

        fun reportViewed(durationMs: Long)
    }

    private var activeSince = 0L
    private var impressionReported = false

    fun setActive(active: Boolean) {
        if (active && activeSince == 0L) {
            activeSince = SystemClock.elapsedRealtime()
            if (!impressionReported) {
                impressionReported = true
                listener.reportImpression()
            }
        } else if (!active && activeSince != 0L) {
            listener.reportViewed(SystemClock.elapsedRealtime() - activeSince)
            activeSince = 0L
        }
    }
}
