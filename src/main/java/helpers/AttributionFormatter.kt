package helpers

import android.content.Context

/** "author · source", the line that names who a flipped item comes from. */
object AttributionFormatter {
    fun format(context: Context, source: String?, author: String?): String = listOfNotNull(author, source).distinct().joinToString(" · ")
}
