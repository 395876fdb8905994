package config

/** Debug switches; off in a normal run. */
object DebugFlags {
    @JvmStatic
    var isDebug: Boolean = false
}
