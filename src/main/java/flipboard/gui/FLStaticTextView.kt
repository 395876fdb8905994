package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/** A text view for text that does not change while shown (headers, item text). */
open class FLStaticTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs)
