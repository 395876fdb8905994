package dialog

import android.app.Dialog
import android.os.Bundle
import dialogs.AlertDialogFragment

/** A dialog of the privacy flow; [setCanceledOnTouchOutside] can keep a tap beside it from closing it. */
open class PrivacyDialogFragment : AlertDialogFragment() {
    private var canceledOnTouchOutside = true

    fun setCanceledOnTouchOutside(cancel: Boolean) {
        canceledOnTouchOutside = cancel
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply { setCanceledOnTouchOutside(canceledOnTouchOutside) }
}
