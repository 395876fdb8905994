package util

import config.DebugFlags

object ScreenUtil {
    /** Whether debug output is printed; follows [DebugFlags.isDebug]. */
    val DEBUG: Boolean
        get() = DebugFlags.isDebug
}
