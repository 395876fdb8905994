package torrilia

import android.app.Activity
import android.content.Intent
import flipboard.activities.LaunchActivity

/** Opens the app's main screen: the launcher, which routes to it, in a task of its own. */
object MainNavigator {
    @JvmStatic
    fun openMain(activity: Activity) {
        activity.startActivity(LaunchActivity.createIntent(activity, "firstlaunch").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
