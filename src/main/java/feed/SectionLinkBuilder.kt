/*
 * Builds a publisher line as spanned text: the name carries click, colour and optional typeface
 * spans over its whole length, and the price and sponsored label follow it, each after a middle
 * dot.
 */
package feed

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.View
import flipboard.core.R
import flipboard.model.FeedSectionLink

object SectionLinkBuilder {
    /**
     * An item's publisher line: [name] (in [color] and [typeface], opening [sectionLink] through
     * [onClick]), then the price of a paid item and the sponsored mark.
     */
    @JvmStatic
    fun buildText(context: Context, sectionLink: FeedSectionLink, name: String?, itemPrice: String?, color: Int, typeface: Typeface?,
                  isPaid: Boolean, isSponsored: Boolean, onClick: (FeedSectionLink) -> Unit): CharSequence {
        val text = SpannableStringBuilder()
        // With a null name no span is set and the line starts with the first suffix.
        if (name != null) {
            text.append(name)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onClick(sectionLink)
            }, 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(ForegroundColorSpan(color), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            typeface?.let { text.setSpan(TypefaceSpan(it), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
        // The price counts only when the item is paid and the price is not null; a paid, sponsored
        // item named "Times" priced "$2" gives "Times · $2 · " then the sponsored string.
        listOfNotNull(itemPrice?.takeIf { isPaid }, context.getString(R.string.sponsored).takeIf { isSponsored }).forEach {
            // The dot goes only between parts, so a line with no name has no leading dot.
            if (text.isNotEmpty()) text.append(" · ")
            text.append(it)
        }
        return text
    }
}
