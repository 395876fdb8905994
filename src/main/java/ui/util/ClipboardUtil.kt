/*
 * Copies text to the Android clipboard as a plain-text clip, replacing whatever primary clip was
 * there before.
 */
package ui.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardUtil {
    fun Context.copyToClipboard(toCopy: String) {
        val clipboard = this
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("From Example App", toCopy)
        clipboard.setPrimaryClip(clip)
    }
}
