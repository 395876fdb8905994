/*
 * Form-encodes a value as UTF-8, so a space becomes "+".
 */
package util

import java.net.URLEncoder

object UrlUtil {
    @JvmStatic
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
