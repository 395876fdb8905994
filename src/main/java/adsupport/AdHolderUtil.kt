package adsupport

import android.view.View
import android.view.ViewGroup
import flipboard.service.AdLogger

object AdHolderUtil {
    /** Takes the views built for a placed ad out of their parents. */
    @JvmStatic
    fun removeViewIfNeeded(holder: AdLogger.AdHolder) {
        listOfNotNull(holder.view?.view, holder.mraidView).forEach { view: View -> (view.parent as? ViewGroup)?.removeView(view) }
    }
}
