package dialogs

import androidx.fragment.app.DialogFragment

/** Hears an [AlertDialogFragment]; each callback does nothing unless overridden. */
abstract class DialogListener {
    open fun onPositive(dialog: DialogFragment) {}

    open fun onNegative(dialog: DialogFragment) {}

    /** A choice in the list closes the dialog. */
    open fun onItemSelected(dialog: DialogFragment, which: Int) = dialog.dismiss()

    open fun onCancel(dialog: DialogFragment) {}

    open fun onDismiss(dialog: DialogFragment) {}
}
