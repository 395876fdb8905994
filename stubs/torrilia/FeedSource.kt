// Stand-in for a vendor content-feed SDK that no registry serves: it only records that it was
// started, so the app's start runs. It fetches nothing.
package torrilia

import android.app.Application

object FeedSource {
    var appToken: String? = null
        private set

    @JvmStatic
    fun start(application: Application, appToken: String) {
        this.appToken = appToken
    }
}
