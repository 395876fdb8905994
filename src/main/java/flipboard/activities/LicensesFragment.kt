/*
 * Shows the licenses HTML page from the app's assets in a WebView built in code, and offers a
 * static factory for creating the fragment.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

class LicensesFragment : LifecycleFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Whatever view the base class returns is discarded; only the WebView built below is
        // shown.
        super.onCreateView(inflater, container, savedInstanceState)
        return WebView(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            loadUrl("file:///android_asset/licenses.html")
        }
    }

    companion object {
        /**
         * Java callers can use LicensesFragment.create() without going through Companion.
         */
        @JvmStatic
        fun create(): LicensesFragment {
            return LicensesFragment()
        }
    }
}
