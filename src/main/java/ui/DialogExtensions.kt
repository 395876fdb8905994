package ui

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** Sets the dialog's title text and returns the same builder. */
fun <T : AlertDialog.Builder> T.setTitleText(title: CharSequence?): T = apply { setTitle(title) }

fun <T : AlertDialog.Builder> T.setTitleText(@StringRes title: Int): T = apply { setTitle(title) }
