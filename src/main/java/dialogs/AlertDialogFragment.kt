package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** A message with an OK-style button; what it shows is kept in its arguments, so it survives recreation. */
class AlertDialogFragment : DialogFragment() {
    private val args: Bundle
        get() = arguments ?: Bundle().also { arguments = it }

    fun setMessage(@StringRes message: Int) = args.putInt(MESSAGE, message)

    fun setPositiveButton(@StringRes text: Int) = args.putInt(POSITIVE, text)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        args.getInt(MESSAGE).takeIf { it != 0 }?.let { builder.setMessage(it) }
        args.getInt(POSITIVE).takeIf { it != 0 }?.let { builder.setPositiveButton(it, null) }
        return builder.create()
    }

    private companion object {
        const val MESSAGE = "message"
        const val POSITIVE = "positive"
    }
}
