package flipboard.gui

import android.view.View

/** A page of home's bottom navigation: its view, and when the user enters and leaves it. */
interface HomeCarouselPage {
    val view: View

    fun onEnterPage(remoteId: String?, viewTransition: String?)

    fun onExitPage()
}
