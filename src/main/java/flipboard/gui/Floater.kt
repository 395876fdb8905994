package flipboard.gui

import android.view.View

/**
 * View that hovers or floats above parent
 */
interface Floater<out T : View> {
    /**
     * The parameter is nullable, so implementations must accept null.
     */
    fun setOnFloaterDismissListener(listener: FloaterDismissListener?)

    fun setCollapseProgress(progress: Float)

    val view: View

    val collapseDistance: Int
}
