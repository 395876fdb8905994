package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/** A text view for a row's label and its footer. */
open class FLTextLabel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs)
