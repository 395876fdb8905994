package util

import java.util.Locale

object EmailUtil {
    /** The address as identity services compare it: without surrounding spaces, in lower case. */
    fun normalize(email: String): String = email.trim().lowercase(Locale.ROOT)
}
