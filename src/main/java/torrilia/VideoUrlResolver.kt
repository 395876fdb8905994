package torrilia

import android.net.Uri

object VideoUrlResolver {
    /** Whether the player can play [uri]: a web address of a video ([type] is its MIME type, when known). */
    @JvmStatic
    fun isPlayable(uri: Uri, type: String?): Boolean =
        (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrEmpty() && (type == null || type.startsWith("video/"))
}
