package uiutil

import android.content.ContextWrapper
import android.text.TextUtils
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import java.util.Locale

/** The screen [view] is shown in. */
fun getActivity(view: View): FlipboardActivity {
    var context = view.context
    while (context !is FlipboardActivity) context = (context as ContextWrapper).baseContext
    return context
}

/** The direction text of [language] runs in; the parent's when the language is not known. */
fun layoutDirectionFor(language: String?): Int =
    if (language == null) View.LAYOUT_DIRECTION_INHERIT else TextUtils.getLayoutDirectionFromLocale(Locale(language))

/** Colours [button] for lying over an image ([inverted]) or on the page; [selected] marks it as on. */
fun setButtonInverted(button: FLChameleonImageView, inverted: Boolean, selected: Boolean) {
    button.setInverted(inverted)
    button.isSelected = selected
}
