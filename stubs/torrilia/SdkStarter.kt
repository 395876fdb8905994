// Stand-in for a vendor SDK (started with an app id at start) that no registry serves: it only
// records that it was started, so the app's start runs.
package torrilia

import android.app.Application

object SdkStarter {
    var appId: String? = null
        private set

    @JvmStatic
    fun start(application: Application, appId: String) {
        this.appId = appId
    }
}
