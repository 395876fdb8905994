/*
 * Turns plain text into a SpannableString where the title of each section link is coloured,
 * optionally set in a typeface and made clickable. With no links, or none with a title, the text
 * comes back unstyled.
 */
package torrilia

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.View
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedSectionLink

object SectionLinkText {
    /** [text] with the titles of [links] in it shown in [linkColor] and [typeface]; a tap on one goes to [onClick]. */
    @JvmStatic
    @JvmOverloads
    fun format(text: String, links: List<FeedSectionLink>? = null, linkColor: Int = 0, typeface: Typeface? = null, onClick: ((ValidSectionLink) -> Unit)? = null): CharSequence {
        val formatted = SpannableString(text)
        // Links with a null or empty title are dropped, since an empty title would match at every
        // index and the search would never end.
        links.orEmpty().filter { !it.title.isNullOrEmpty() }.forEach { link ->
            val title = link.title!!
            // Every occurrence is styled, not just the first; for example "ab" in "ababab" gets
            // spans at 0, 2 and 4.
            var start = text.indexOf(title)
            while (start >= 0) {
                if (onClick != null) formatted.setSpan(object : ClickableSpan() {
                    // A null remoteid becomes an empty id in the link passed to the callback.
                    override fun onClick(widget: View) = onClick(ValidSectionLink(link.remoteid.orEmpty(), link.feedType, title, null))
                }, start, start + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                formatted.setSpan(ForegroundColorSpan(linkColor), start, start + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                typeface?.let { formatted.setSpan(TypefaceSpan(it), start, start + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                start = text.indexOf(title, start + title.length)
            }
        }
        return formatted
    }
}
