package torrilia

import flipboard.service.userSettings

/** Which named tips have been shown to the user, kept so that each shows once. */
object TorriLiaPrefs {
    fun isShown(id: String): Boolean = userSettings.getBoolean("torrilia_shown_$id", false)

    fun setShown(id: String, shown: Boolean) {
        userSettings.edit().putBoolean("torrilia_shown_$id", shown).apply()
    }
}
