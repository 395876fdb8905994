package flipboard.util

import config.DebugFlags

/** A named logger; [main] is the app's default one. */
class FlipLog private constructor(val name: String) {
    /** Whether this logger writes; on in debug runs. */
    val isEnabled: Boolean
        get() = DebugFlags.isDebug

    companion object {
        /** The tag the app's log lines carry. */
        const val tag = "flipboard"

        @JvmField
        val main = FlipLog("main")
    }
}
