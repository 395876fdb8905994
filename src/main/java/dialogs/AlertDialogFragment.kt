/*
 * Keeps everything the alert shows in the fragment's arguments Bundle: the setters write keys
 * there, and onCreateDialog reads them back into the builder that newBuilder returns, so a
 * subclass can change the builder or add a view to it. Setters therefore take effect only if they
 * are called before the dialog is created. The listener lives in a plain field, so a recreated
 * fragment has none until setListener is called again.
 */
package dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity

/**
 * The app's alert: a title, a message or a single-choice list, and up to two buttons. What it shows
 * is kept in its arguments, so it survives recreation; the listener hears the buttons, the choice,
 * cancel and dismiss.
 */
open class AlertDialogFragment : DialogFragment() {
    /**
     * Creates and attaches an empty Bundle on first use, so the setters work on a fragment built
     * without arguments.
     */
    private val args: Bundle
        get() = arguments ?: Bundle().also { arguments = it }

    private var listener: DialogListener? = null

    fun setListener(listener: DialogListener?) {
        this.listener = listener
    }

    fun setTitle(@StringRes title: Int) = args.putInt(TITLE, title)

    fun setTitle(title: CharSequence?) = args.putCharSequence(TITLE_TEXT, title)

    fun setMessage(@StringRes message: Int) = args.putInt(MESSAGE, message)

    fun setMessage(message: CharSequence?) = args.putCharSequence(MESSAGE_TEXT, message)

    fun setPositiveButton(@StringRes text: Int) = args.putInt(POSITIVE, text)

    fun setNegativeButton(@StringRes text: Int) = args.putInt(NEGATIVE, text)

    /** A list with one choice; [checked] is the chosen index, -1 for none. */
    fun setItems(items: Array<out CharSequence>, checked: Int) {
        args.putCharSequenceArray(ITEMS, items)
        args.putInt(CHECKED, checked)
    }

    fun show(activity: FlipboardActivity, tag: String) = show(activity.supportFragmentManager, tag)

    protected open fun newBuilder(context: Context) = MaterialAlertDialogBuilder(context)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = newBuilder(requireContext())
        args.getCharSequence(TITLE_TEXT)?.let { builder.setTitle(it) }
        // getInt gives 0 for a missing key, so 0 means unset; because it is applied after the text
        // title, a resource title wins when both are stored.
        args.getInt(TITLE).takeIf { it != 0 }?.let { builder.setTitle(it) }
        args.getCharSequence(MESSAGE_TEXT)?.let { builder.setMessage(it) }
        args.getInt(MESSAGE).takeIf { it != 0 }?.let { builder.setMessage(it) }
        // Without a listener, picking an item closes the dialog.
        args.getCharSequenceArray(ITEMS)?.let { items ->
            builder.setSingleChoiceItems(items, args.getInt(CHECKED)) { _, which ->
                listener?.onItemSelected(this, which) ?: dismiss()
            }
        }
        args.getInt(POSITIVE).takeIf { it != 0 }?.let { builder.setPositiveButton(it) { _, _ -> listener?.onPositive(this) } }
        args.getInt(NEGATIVE).takeIf { it != 0 }?.let { builder.setNegativeButton(it) { _, _ -> listener?.onNegative(this) } }
        return builder.create().apply {
            // The click listener is set only once the dialog is shown, when getButton can find the
            // button; it replaces the builder's handler, so the positive button no longer closes
            // the dialog by itself.
            if (!positiveDismisses) setOnShowListener { getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener { listener?.onPositive(this@AlertDialogFragment) } }
        }
    }

    /** Whether the positive button closes the dialog before its listener hears it. */
    protected open val positiveDismisses = true

    /**
     * A cancel by back or by a tap outside is followed by a dismiss, so a listener hears onCancel
     * and then onDismiss.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss(this)
    }

    private companion object {
        const val TITLE = "title"
        const val TITLE_TEXT = "title_text"
        const val MESSAGE = "message"
        const val MESSAGE_TEXT = "message_text"
        const val POSITIVE = "positive"
        const val NEGATIVE = "negative"
        const val ITEMS = "items"
        const val CHECKED = "checked"
    }
}
