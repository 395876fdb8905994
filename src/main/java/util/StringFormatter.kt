package util

import java.util.Locale

object StringFormatter {
    /** Formats with the root locale, so numbers keep "." as the decimal mark whatever the device language. */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.ROOT, format, *args)
}
