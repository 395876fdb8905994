// Part of the identity SDK stand-in (see com.selmemex.ats.LRAtsManager): whether the app is in the
// foreground, from the process lifecycle.
package core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

object ForegroundTracker {
    fun isInForeground(): Boolean = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
}
