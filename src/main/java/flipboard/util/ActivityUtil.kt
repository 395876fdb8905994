package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens addresses outside the app. */
object ActivityUtil {
    /** Opens [uri] in the app the device has for it (the browser for a web page). */
    @JvmStatic
    fun openUriExternally(context: Context, uri: Uri) {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
