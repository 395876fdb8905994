package torrilia

import android.content.Context
import android.view.View
import com.google.android.material.snackbar.Snackbar
import flipboard.service.FlipboardManager

object LayoutUtils {
    /** The device's user agent with the app's package and version added, so the server knows the app. */
    @JvmStatic
    fun formatAndroidUserAgent(userAgent: String): String {
        val manager = FlipboardManager.instance
        return "$userAgent ${manager.context.packageName}/${manager.appVersion}"
    }

    /** Shows [text] in a snackbar over [view] for [duration] (Snackbar's LENGTH_* or milliseconds). */
    @JvmStatic
    fun showSnackbar(view: View, text: CharSequence, duration: Int) {
        Snackbar.make(view, text, duration).show()
    }

    /** Shows the [message] in a snackbar over [view], with an [action] button named [actionText] when one is given. */
    @JvmStatic
    fun showSnackbar(view: View, context: Context, message: Int, actionText: Int?, action: (() -> Unit)? = null) {
        val snackbar = Snackbar.make(view, context.getString(message), Snackbar.LENGTH_LONG)
        if (actionText != null && action != null) snackbar.setAction(actionText) { action() }
        snackbar.show()
    }
}
