/*
 * Wraps a MaterialAlertDialogBuilder behind a chained API. create sets the title and message, each
 * button setter returns the same ConfirmDialog, and show builds the dialog and displays it.
 */
package flipboard.gui

import android.content.Context
import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A title, a message and two buttons, each running its action when tapped. */
class ConfirmDialog private constructor(private val builder: MaterialAlertDialogBuilder) {
    /**
     * The dialog and the button index that the listener gets are dropped, because action takes no
     * arguments.
     */
    fun setPositiveButton(@StringRes text: Int, action: () -> Unit) = apply { builder.setPositiveButton(text) { _, _ -> action() } }

    fun setNegativeButton(@StringRes text: Int, action: () -> Unit) = apply { builder.setNegativeButton(text) { _, _ -> action() } }

    fun show() {
        builder.show()
    }

    companion object {
        @JvmStatic
        fun create(context: Context, title: String, message: String) = ConfirmDialog(MaterialAlertDialogBuilder(context).setTitle(title).setMessage(message))
    }
}
