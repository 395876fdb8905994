package crashreport

import android.util.Log

/**
 * Builds a crash report and sends it. There is no crash-reporting service here: a sent report is
 * kept in the app's log.
 */
class CrashReporter private constructor(private val throwable: Throwable?, private val source: Source) {

    enum class Source { CrashShield }

    fun send() {
        Log.w("CrashReporter", "crash report from $source", throwable)
    }

    object Builder {
        fun report(throwable: Throwable?, source: Source) = CrashReporter(throwable, source)
    }
}
