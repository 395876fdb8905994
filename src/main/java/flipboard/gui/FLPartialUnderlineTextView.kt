package flipboard.gui

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.AttributeSet

/** A text view that underlines part of its text, from the lower bound up to the upper bound. */
class FLPartialUnderlineTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {
    private var lowerBound = 0
    private var upperBound = 0

    fun setUnderlineLowerBound(start: Int) {
        lowerBound = start
        underline()
    }

    fun setUnderlineUpperBound(end: Int) {
        upperBound = end
        underline()
    }

    private fun underline() {
        val plain = text.toString()
        if (lowerBound < upperBound && upperBound <= plain.length) {
            text = SpannableString(plain).apply { setSpan(UnderlineSpan(), lowerBound, upperBound, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
    }
}
