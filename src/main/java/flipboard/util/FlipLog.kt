package flipboard.util

import android.util.Log
import config.DebugFlags

/** A named logger; [main] is the app's default one. */
class FlipLog private constructor(val name: String, private val enabled: Boolean = true) {
    /** Whether this logger writes; on in debug runs, unless it was made switched off. */
    val isEnabled: Boolean
        get() = enabled && DebugFlags.isDebug

    /** Formats with [String.format] when args are given; written only when enabled. */
    fun debug(format: String, vararg args: Any?) {
        if (isEnabled) Log.d(tag, line(format, args))
    }

    /** The short form of [debug]; with a lambda, the message is made only when it is written. */
    fun d(message: String) = debug(message)

    inline fun d(message: () -> String) {
        if (isEnabled) Log.d(tag, "$name: ${message()}")
    }

    inline fun d(error: Throwable, message: () -> String) {
        if (isEnabled) Log.d(tag, "$name: ${message()}", error)
    }

    fun info(format: String, vararg args: Any?) {
        if (isEnabled) Log.i(tag, line(format, args))
    }

    /** An error the code recovers from, with its stack. */
    fun logException(error: Throwable) {
        if (isEnabled) Log.w(tag, name, error)
    }

    /** Always written. */
    fun warning(format: String, vararg args: Any?) {
        Log.w(tag, line(format, args))
    }

    /** Always written. */
    fun error(format: String, vararg args: Any?) {
        Log.e(tag, line(format, args))
    }

    private fun line(format: String, args: Array<out Any?>): String =
        "$name: " + if (args.isEmpty()) format else String.format(format, *args)

    companion object {
        /** The tag the app's log lines carry. */
        const val tag = "flipboard"

        @JvmField
        val main = FlipLog("main")

        /** A logger whose lines carry [name]; one made with [enabled] false is never [isEnabled]. */
        @JvmStatic
        fun create(name: String, enabled: Boolean = true) = FlipLog(name, enabled)
    }
}
