package flipboard.app

import android.util.Log
import flipboard.util.FlipLog

/** Reports non-fatal errors; with no reporting service here, they go to the app's log. */
object ErrorReporter {
    @JvmStatic
    @JvmOverloads
    fun report(throwable: Throwable, message: String? = null) {
        Log.e(FlipLog.tag, message ?: throwable.toString(), throwable)
    }
}
