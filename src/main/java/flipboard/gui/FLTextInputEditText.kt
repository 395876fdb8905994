package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** A text field checked by validators; the first one that fails gives the message shown. */
class FLTextInputEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextInputEditText(context, attrs) {
    private val validators = ArrayList<InputValidator>()

    fun addValidator(validator: InputValidator): FLTextInputEditText = apply { validators.add(validator) }

    /** Whether every validator passes; the failing one's message is shown on [layout] (or on the field without one). */
    fun validate(layout: TextInputLayout? = null): Boolean {
        val message = validators.firstOrNull { !it.isValid(text.toString()) }?.errorMessage
        if (layout != null) layout.error = message else error = message
        return message == null
    }

    /** The layout's floating title, and the hint shown in the empty field. */
    fun setTitleAndHint(layout: TextInputLayout, title: String, hint: String) {
        layout.hint = title
        layout.placeholderText = hint
    }
}
