/*
 * Passes each resume of an attached activity to TorriLiaHelper through a lifecycle observer.
 */
package apphooks

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import flipboard.activities.FlipboardActivity
import torrilia.TorriLiaHelper

object ActivityHook {
    /** In-app messages show over [activity] while it is resumed. */
    @JvmStatic
    fun attach(activity: FlipboardActivity) {
        // Each call adds a further observer, so attaching twice reports every resume twice.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) = TorriLiaHelper.onActivityResumed(activity)
        })
    }
}
