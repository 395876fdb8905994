package crashreport

import android.util.Log

/** Writes non-fatal crashes to the app's log. */
object CrashLogger {
    fun log(throwable: Throwable?) {
        Log.e("CrashLogger", "non-fatal crash", throwable)
    }
}
