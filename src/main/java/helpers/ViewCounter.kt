package helpers

import flipboard.service.flipboardSettings

/** Counts the items the user opened in the detail screen, kept in the app's settings. */
object ViewCounter {
    const val KEY = "detail_view_count"

    val count: Int
        get() = flipboardSettings.getInt(KEY, 0)

    /** One more item opened. */
    @JvmStatic
    fun check() {
        flipboardSettings.edit().putInt(KEY, count + 1).apply()
    }
}
