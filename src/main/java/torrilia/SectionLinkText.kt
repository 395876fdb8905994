package torrilia

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import flipboard.model.FeedSectionLink

object SectionLinkText {
    /** [text] with the titles of [links] in it shown in [linkColor] and [typeface]. */
    @JvmStatic
    @JvmOverloads
    fun format(text: String, links: List<FeedSectionLink>? = null, linkColor: Int = 0, typeface: Typeface? = null): CharSequence {
        val formatted = SpannableString(text)
        links.orEmpty().mapNotNull { it.title }.filter { it.isNotEmpty() }.forEach { title ->
            var start = text.indexOf(title)
            while (start >= 0) {
                formatted.setSpan(ForegroundColorSpan(linkColor), start, start + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                typeface?.let { formatted.setSpan(TypefaceSpan(it), start, start + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                start = text.indexOf(title, start + title.length)
            }
        }
        return formatted
    }
}
