package ui

import android.view.View

object ViewFade {
    /** Fades [view] in or out; it stays as it is when already there. */
    @JvmStatic
    fun fade(view: View, visible: Boolean) {
        val alpha = if (visible) 1f else 0f
        if (view.alpha != alpha) view.animate().alpha(alpha).setDuration(200).start()
    }
}
