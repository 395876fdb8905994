/*
 * Converts an ISO-8601 instant string to epoch milliseconds, returning 0 for null or unparsable
 * input.
 */
package ui.util

import java.time.Instant

object DateParser {
    fun parseEpochMillis(dateTimeString: String?): Long {
        if (dateTimeString == null) return 0L
        return runCatching { Instant.parse(dateTimeString).toEpochMilli() }
            .getOrDefault(0L)
    }
}
