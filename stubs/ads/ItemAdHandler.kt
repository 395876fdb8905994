// Stand-in for a vendor ad SDK's item handler that no registry serves: it only records that it was
// registered, so the app's start runs. It serves no ads.
package ads

import android.app.Application

object ItemAdHandler {
    var isRegistered: Boolean = false
        private set

    @JvmStatic
    fun register(application: Application) {
        isRegistered = true
    }
}
