package torrilia

import android.app.Activity
import java.lang.ref.WeakReference

/** Where the app's in-app messages show: the screen that was resumed last, while it is there. */
object TorriLiaHelper {
    private var resumed: WeakReference<Activity>? = null

    val resumedActivity: Activity?
        get() = resumed?.get()?.takeUnless { it.isFinishing || it.isDestroyed }

    @JvmStatic
    fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }
}
