/*
 * Records and reports caught throwables under a caller-chosen key, but only after enable() has
 * been called; until then reportCrash returns at once and records nothing. Keys are held in a weak
 * set, so isReported stays true for a key until that key is garbage collected. Logging and sending
 * happen only in debug builds. The main-thread path then returns early because
 * shouldCrashOnMainThread is false.
 */
package crash

import crashreport.CrashLogger
import crashreport.CrashReporter
import android.os.Handler
import android.os.Looper
import config.DebugFlags
import java.util.Collections
import java.util.WeakHashMap

internal object CrashShield {

    private var isEnabled: Boolean = false

    private val reported = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())

    @JvmStatic
    fun enable() {
        isEnabled = true
    }

    @JvmStatic
    fun reportCrash(throwable: Throwable?, key: Any) {
        if (!isEnabled) {
            return
        }
        // The key is marked even in non-debug builds, so isReported turns true whether or not
        // anything was logged.
        reported.add(key)
        if (DebugFlags.isDebug) {
            CrashLogger.log(throwable)
            CrashReporter.Builder.report(throwable, CrashReporter.Source.CrashShield).send()
        }
        reportOnMainThread(throwable)
    }

    // Always off, so reported throwables are never rethrown on the main thread.
    @JvmStatic
    fun shouldCrashOnMainThread(): Boolean {
        return false
    }

    @JvmStatic
    fun isReported(key: Any): Boolean {
        return key in reported
    }

    @JvmStatic
    fun reportOnMainThread(throwable: Throwable?) {
        if (!shouldCrashOnMainThread()) {
            return
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                // The runnable uses itself as the key, so once it has reported, later runs return
                // at once.
                if (isReported(this)) {
                    return
                }
                try {
                    if (isReported(this)) {
                        return
                    }
                    try {
                        throw RuntimeException(throwable)
                    } catch (t: Throwable) {
                        reportCrash(t, this)
                    }
                } catch (t: Throwable) {
                    reportCrash(t, this)
                }
            }
        })
    }
}
