package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import validation.TextValidator

/** The app's text field. */
open class FLEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    /** The checks its text must pass. */
    val validators = mutableListOf<TextValidator>()

    val isValid: Boolean
        get() = (text ?: "").let { text -> validators.all { it.isValid(text, text.isEmpty()) } }
}
