package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The app's web view: pages run their scripts and keep their storage, as sign-in pages need. */
@SuppressLint("SetJavaScriptEnabled")
class FLWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    fun interface ScrollListener {
        /** The page scrolled to [x], [y]; [clampedX] / [clampedY] tell that it met an edge. */
        fun onScroll(x: Int, y: Int, clampedX: Boolean, clampedY: Boolean)
    }

    /** Hears the page's scrolls (the detail screen closes on repeated scrolls past an edge). */
    var scrollListener: ScrollListener? = null

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        scrollListener?.onScroll(scrollX, scrollY, clampedX, clampedY)
    }

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}
