package dialogs

import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.core.R

/** An alert that shows a spinner beside its message while work runs. */
class ProgressDialogFragment : AlertDialogFragment() {
    override fun newBuilder(context: Context) = Builder(context)

    /** Builds a progress dialog: the message goes beside the spinner. */
    open class Builder(context: Context) : MaterialAlertDialogBuilder(context) {
        private val view = View.inflate(context, R.layout.dialog_progress, null)
        private val messageView = view.findViewById<TextView>(R.id.dialog_progress_message)

        init {
            setView(view)
        }

        override fun setMessage(messageId: Int) = apply { messageView.setText(messageId) }

        override fun setMessage(message: CharSequence?) = apply { messageView.text = message }
    }
}
