/*
 * Builds a bottom sheet from the slide_up_sheet layout inside a swipe-dismissable dialog. create
 * fills the title and description, the chained setters add buttons and a dismiss listener, and
 * show puts it on screen.
 */
package flipboard.gui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import flipboard.core.R

/** A message that slides up from the bottom: a title, a description, and close and accept buttons. */
class SlideUpSheet private constructor(activity: Activity, title: CharSequence?, description: CharSequence?) {
    /**
     * Inflated once; the dialog and every button setter work on this same view.
     */
    private val view = LayoutInflater.from(activity).inflate(R.layout.slide_up_sheet, null)
    private val dialog = SwipeDismissBottomSheetDialog(activity).apply { setContentView(view) }

    init {
        view.findViewById<TextView>(R.id.slide_up_sheet_title).text = title
        view.findViewById<TextView>(R.id.slide_up_sheet_description).text = description
    }

    /**
     * Runs on every dismissal, including the one each button click triggers.
     */
    fun setOnDismissListener(listener: () -> Unit) = apply { dialog.setOnDismissListener { listener() } }

    fun setCloseButton(title: CharSequence) = apply { button(R.id.slide_up_sheet_close, title) {} }

    /** The accept button runs [onAccept] and closes the sheet. */
    fun setAcceptButton(title: CharSequence, onAccept: () -> Unit) = apply { button(R.id.slide_up_sheet_accept, title, onAccept) }

    /**
     * Sets the text and reveals the button. A click runs onClick first and then dismisses, so the
     * dismiss listener hears it after onClick; the close button passes an empty onClick, so it
     * only dismisses.
     */
    private fun button(id: Int, title: CharSequence, onClick: () -> Unit) {
        view.findViewById<Button>(id).apply {
            text = title
            visibility = View.VISIBLE
            setOnClickListener {
                onClick()
                dialog.dismiss()
            }
        }
    }

    fun show() = dialog.show()

    companion object {
        fun create(activity: Activity, title: CharSequence?, description: CharSequence?) = SlideUpSheet(activity, title, description)
    }
}
