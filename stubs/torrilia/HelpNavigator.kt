// Stand-in for a vendor help-center SDK that no registry serves: it only records its setup, so the
// app's start runs. It shows no help pages.
package torrilia

import android.app.Application

object HelpNavigator {
    var isSetUp: Boolean = false
        private set

    @JvmStatic
    fun setup(application: Application) {
        isSetUp = true
    }
}
