package tracing

import flipboard.service.flipboardSettings

/** Request tracing switches, kept in the app's settings. */
object TracingConfig {
    class Flag(private val key: String) {
        fun isEnabled(): Boolean = flipboardSettings.getBoolean(key, false)
    }

    /** Asks the server to trace each request in full. */
    @JvmField
    val jaegerDebugFlag = Flag("jaeger_debug")
}
