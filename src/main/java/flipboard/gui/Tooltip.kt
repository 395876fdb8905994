package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import flipboard.core.R

/**
 * A tip that points at [anchor]: its text and, unless it is a hint, an action that runs
 * [initAction] and closes it. It shows below the anchor, or above it for the "top" orientation.
 */
class Tooltip(
    context: Context,
    private val anchor: View,
    private val orientation: String?,
    arrowColor: Int,
    text: CharSequence,
    actionText: CharSequence?,
    isHint: Boolean,
    initAction: () -> Unit,
) : PopupWindow(LayoutInflater.from(context).inflate(R.layout.tooltip, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {

    init {
        contentView.findViewById<View>(R.id.tooltip_arrow).setBackgroundColor(arrowColor)
        contentView.findViewById<TextView>(R.id.tooltip_text).text = text
        contentView.findViewById<TextView>(R.id.tooltip_action).apply {
            this.text = actionText
            visibility = if (isHint || actionText.isNullOrEmpty()) View.GONE else View.VISIBLE
            setOnClickListener {
                dismiss()
                initAction()
            }
        }
    }

    /** A touch outside the tip closes it. */
    fun setDismissOnOutsideTouch(dismiss: Boolean) {
        isFocusable = dismiss
        isOutsideTouchable = dismiss
    }

    fun show() {
        if (orientation == "top") {
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            showAsDropDown(anchor, 0, -(anchor.height + contentView.measuredHeight))
        } else {
            showAsDropDown(anchor)
        }
    }
}
