package pages

import android.view.View

/** Tells the views of a page that it was shown or hidden, as a display hint down its view tree. */
object PageVisibility {
    @JvmStatic
    fun dispatch(view: View, visible: Boolean) {
        view.dispatchDisplayHint(if (visible) View.VISIBLE else View.INVISIBLE)
    }
}
