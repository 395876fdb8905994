package torrilia

import android.net.Uri
import flipboard.service.FlipboardManager

object VideoUrlResolver {
    /** Whether the player can play [uri]: a web address of a video ([type] is its MIME type, when known). */
    @JvmStatic
    fun isPlayable(uri: Uri, type: String?): Boolean =
        (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrEmpty() && (type == null || type.startsWith("video/"))

    /** Whether video may play by itself: not while the system restricts the app's data (Data Saver). */
    @JvmStatic
    fun canAutoplay(): Boolean = !FlipboardManager.instance.refreshPolicy.isRefreshRestricted
}
