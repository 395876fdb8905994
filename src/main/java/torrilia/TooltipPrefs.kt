package torrilia

/** Marks a tooltip as shown, where [FeatureFlags] reads it. */
object TooltipPrefs {
    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = TorriLiaPrefs.setShown(key, value)
}
