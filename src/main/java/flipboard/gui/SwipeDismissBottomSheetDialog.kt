/*
 * A bottom sheet dialog whose hideable state follows its own swipe flag: setCancelable applies the
 * flag again after the superclass call, so cancelability no longer decides whether swiping can
 * hide it.
 */
package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.core.R

class SwipeDismissBottomSheetDialog(context: Context, theme: Int = R.style.BottomSheetTheme) : BottomSheetDialog(context, theme) {

    private var swipeDismissable = true

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        behavior.isHideable = swipeDismissable
    }

    fun setSwipeDismissable(swipeDismissable: Boolean) {
        this.swipeDismissable = swipeDismissable
        behavior.isHideable = swipeDismissable
    }
}
