package ui.util

import android.content.Context
import android.text.format.DateUtils

object TimeFormatter {
    /** How long ago [timestamp] (ms) was, as "5 minutes ago", or "5 min. ago" when [abbreviated]. */
    @JvmStatic
    fun formatTimestamp(timestamp: Long, context: Context, abbreviated: Boolean): CharSequence =
        DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
            if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0)
}
