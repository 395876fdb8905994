/*
 * Makes a fragment whose arguments carry a URL and a nav-from value, and loads that URL into the
 * app's web view when its view is created.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import flipboard.gui.FLWebView

/** A web page in the app's web view; the links it follows open in it too. */
class FLWebViewFragment : LifecycleFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FLWebView(inflater.context).apply {
            // Setting a plain WebViewClient keeps followed links in this view instead of handing
            // them to another app.
            webViewClient = WebViewClient()
            // With no URL argument the view stays blank.
            requireArguments().getString(EXTRA_URL)?.let { loadUrl(it) }
        }

    companion object {
        private const val EXTRA_URL = "extra_url"

        @JvmStatic
        fun newInstance(url: String?, navFrom: String?) = FLWebViewFragment().apply {
            arguments = Bundle().apply {
                putString(EXTRA_URL, url)
                putString("extra_nav_from", navFrom)
            }
        }
    }
}
