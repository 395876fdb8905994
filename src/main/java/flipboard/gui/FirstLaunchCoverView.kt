/*
 * Inflates the first-launch cover layout and fills its title from an HTML string resource, showing
 * the title as plain text while underlining the range covered by the first markup span the HTML
 * produced.
 */
package flipboard.gui

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.widget.FrameLayout
import flipboard.core.R

class FirstLaunchCoverView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val continueButton: IconButton by bindView(R.id.first_launch_get_started_button)

    init {
        inflate(context, R.layout.first_launch_cover_brand, this)

        val firstLaunchCoverTitle = findViewById<FLPartialUnderlineTextView>(R.id.first_launch_cover_title)
        val titleString = context.getString(R.string.first_launch_cover_title_discover_and_share)
        val titleSpanned = Html.fromHtml(titleString)
        // The plain string has the same character offsets as the parsed spanned text, so the span
        // bounds read below can index it directly.
        firstLaunchCoverTitle.text = titleSpanned.toString()
        val spans = titleSpanned.getSpans(0, titleString.length, Any::class.java)
        if (spans.isNotEmpty()) {
            val start = titleSpanned.getSpanStart(spans[0])
            val end = titleSpanned.getSpanEnd(spans[0])
            // A span offset of -1 leaves the underline bounds untouched.
            if (start != -1 && end != -1) {
                firstLaunchCoverTitle.setUnderlineLowerBound(start)
                firstLaunchCoverTitle.setUnderlineUpperBound(end)
            }
        }
    }
}
