// Stand-in for a vendor help-center SDK that no registry serves: it only records its setup, so the
// app's start runs, and records the FAQ a help button asked for, or where the help center was opened from. It shows no help pages.
package torrilia

import android.app.Activity
import android.app.Application

object HelpNavigator {
    var isSetUp: Boolean = false
        private set

    @JvmStatic
    fun setup(application: Application) {
        isSetUp = true
    }

    /** The id of the last FAQ asked for. */
    var lastFaqId: String? = null
        private set

    @JvmStatic
    fun showFaq(activity: Activity, faqId: String?) {
        lastFaqId = faqId
    }

    /** Where the last contact form was asked from. */
    var lastContactFrom: String? = null
        private set

    @JvmStatic
    fun openContact(activity: Activity, from: String) {
        lastContactFrom = from
    }

    /** Where the help center was last opened from. */
    var lastOpenedFrom: String? = null
        private set

    @JvmStatic
    fun openHelp(activity: Activity, navFrom: String) {
        lastOpenedFrom = navFrom
    }
}
