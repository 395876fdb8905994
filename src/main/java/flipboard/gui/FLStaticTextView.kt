package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View.MeasureSpec
import java.util.Locale

/** A text view for text that does not change while shown (headers, item text). */
open class FLStaticTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {

    /** A corner of the view that the text keeps clear of. */
    enum class Alignment { TOP_RIGHT }

    /** Shows [text], laid out with the rules of [language] when it is known. */
    fun setTextWithLanguage(text: CharSequence?, language: String?) {
        if (language != null) textLocale = Locale(language)
        setText(text)
    }

    private var boxStart = -1
    private var boxPadding = 0

    /**
     * Keeps the text of the next measure clear of a box at the [alignment] corner that starts [start] pixels in and is
     * [height] tall: the text runs in the column before it.
     */
    fun positionAt(alignment: Alignment, start: Int, height: Int) {
        boxStart = start
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val end = if (boxStart >= 0) maxOf(MeasureSpec.getSize(widthMeasureSpec) - boxStart, 0) else 0
        boxStart = -1
        if (end != boxPadding) {
            setPaddingRelative(paddingStart, paddingTop, paddingEnd - boxPadding + end, paddingBottom)
            boxPadding = end
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
