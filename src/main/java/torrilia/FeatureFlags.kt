package torrilia

/** Whether a one-time tip or prompt has been shown: the flags that [TorriLiaPrefs] keeps. */
object FeatureFlags {
    @JvmStatic
    fun isEnabled(key: String): Boolean = TorriLiaPrefs.isShown(key)
}
