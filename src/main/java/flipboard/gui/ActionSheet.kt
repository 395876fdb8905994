/*
 * Rows live in one vertical LinearLayout, which is the content of a SwipeDismissBottomSheetDialog.
 * setTitle and addItem inflate a layout into it, so rows appear in call order, and a title set
 * later shows below earlier rows. The builder methods return the sheet for chaining, while show,
 * dismiss and the dismiss listener pass straight through to the dialog.
 */
package flipboard.gui

import android.app.Activity
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import flipboard.core.R

/** A sheet of actions that slides up from the bottom: a title, then one row per action. */
class ActionSheet(private val activity: Activity) {
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * The dialog's content is set once, to rows; views added to rows afterwards appear in it.
     */
    private val dialog = SwipeDismissBottomSheetDialog(activity).apply { setContentView(rows) }

    fun setTitle(@StringRes title: Int) = setTitle(activity.getString(title))

    fun setTitle(title: CharSequence) = apply {
        (inflate(R.layout.action_sheet_title) as TextView).text = title
    }

    /** A row; a tap runs [onClick] and, unless [dismissOnClick] is false, closes the sheet. */
    fun addItem(
        title: CharSequence,
        subtitle: CharSequence? = null,
        subtitleColor: Int? = null,
        titleColor: Int? = null,
        dismissOnClick: Boolean = true,
        onClick: () -> Unit,
    ) = apply {
        val row = inflate(R.layout.action_sheet_item)
        row.findViewById<TextView>(R.id.action_sheet_item_title).apply {
            text = title
            titleColor?.let { setTextColor(it) }
        }
        row.findViewById<TextView>(R.id.action_sheet_item_subtitle).apply {
            text = subtitle
            // A null subtitle hides its view, so the row shows only the title.
            visibility = if (subtitle == null) View.GONE else View.VISIBLE
            subtitleColor?.let { setTextColor(it) }
        }
        row.setOnClickListener {
            // The sheet is dismissed before onClick runs.
            if (dismissOnClick) dialog.dismiss()
            onClick()
        }
    }

    /**
     * No subtitle and the layout's own colours.
     */
    fun addItem(@StringRes title: Int, dismissOnClick: Boolean = true, onClick: () -> Unit) =
        addItem(activity.getString(title), dismissOnClick = dismissOnClick, onClick = onClick)

    /**
     * A subtitle of 0 stands for none, giving a row with only the title.
     */
    fun addItemRes(@StringRes title: Int, @StringRes subtitle: Int = 0, onClick: () -> Unit) =
        addItem(activity.getString(title), if (subtitle == 0) null else activity.getString(subtitle), onClick = onClick)

    /** Adds a view of the layout as a row and returns it. */
    fun inflate(@LayoutRes layout: Int): View =
        LayoutInflater.from(activity).inflate(layout, rows, false).also { rows.addView(it) }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener) = dialog.setOnDismissListener(listener)

    companion object {
        @JvmStatic
        fun create(activity: Activity) = ActionSheet(activity)
    }
}
