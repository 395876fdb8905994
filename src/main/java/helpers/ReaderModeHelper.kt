package helpers

import android.app.Activity
import android.net.Uri
import android.view.View
import flipboard.core.R
import flipboard.gui.FeedbackToast
import flipboard.service.ConfigManager
import flipboard.service.ServerUrls
import flipboard.service.flipboardSettings

/** Reader mode: an article's text as the flap server renders it, without the page around it. */
object ReaderModeHelper {
    private const val HINT_SHOWN_KEY = "reader_mode_hint_shown"

    /** Whether the detail screen offers reader mode (config.json can turn it off). */
    @JvmStatic
    fun isEnabled(): Boolean = ConfigManager.getConfig().enableReaderMode

    /** The reader view of the page [url]. */
    @JvmStatic
    fun readerUrl(url: String?): String =
        Uri.parse(ServerUrls.getFlapBaseUrl()).buildUpon().appendEncodedPath("v1/content/reader").appendQueryParameter("url", url).build().toString()

    /** Tells the user once where the reader mode button is. */
    @JvmStatic
    fun showHint(activity: Activity, button: View) {
        if (!isEnabled() || !button.isEnabled || flipboardSettings.getBoolean(HINT_SHOWN_KEY, false)) return
        flipboardSettings.edit().putBoolean(HINT_SHOWN_KEY, true).apply()
        FeedbackToast(activity, activity.getString(R.string.reader_mode_hint)).show()
    }
}
