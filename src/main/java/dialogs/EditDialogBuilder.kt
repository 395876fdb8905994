package dialogs

import android.content.Context
import android.text.InputFilter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.gui.FLEditText
import validation.TextValidator

/** An alert around one text field: its input type, length, lines and first text, and the checks its text must pass. */
class EditDialogBuilder : AlertDialogFragment() {
    private var inputFlags = 0
    private var maxLength = 0
    private var lines = 1
    private var text: CharSequence? = null
    private var textEnabled = true
    val validators = mutableListOf<TextValidator>()

    /** A refused text keeps the dialog open: the listener closes it. */
    override val positiveDismisses = false

    /** The field, once the dialog is made. */
    var editText: FLEditText? = null
        private set

    fun setInputFlags(flags: Int) { inputFlags = flags }

    fun setMaxLength(length: Int) { maxLength = length }

    fun setLines(count: Int) { lines = count }

    fun setText(value: CharSequence?) { text = value }

    fun setTextEnabled(enabled: Boolean) { textEnabled = enabled }

    override fun newBuilder(context: Context): MaterialAlertDialogBuilder {
        val field = FLEditText(context).apply {
            if (inputFlags != 0) inputType = inputFlags
            if (maxLength > 0) filters = arrayOf(InputFilter.LengthFilter(maxLength))
            setLines(this@EditDialogBuilder.lines)
            setText(this@EditDialogBuilder.text)
            isEnabled = textEnabled
            validators += this@EditDialogBuilder.validators
        }
        editText = field
        return MaterialAlertDialogBuilder(context).setView(field)
    }
}
