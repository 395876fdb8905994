package detail

import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLWebView
import flipboard.model.FeedItem
import flipboard.util.ViewTimer
import helpers.ReaderModeHelper

/**
 * The detail screen's web page: the page of [item] (or a plain URL) in [webView], with the page's
 * progress, back inside the page's history, reader mode, and the time spent on the item's page.
 */
class WebDetailView(private val activity: FlipboardActivity, val webView: FLWebView, private val item: FeedItem?, private val callbacks: ViewTimer.Callbacks) {
    /** Hears how far the page has loaded. */
    interface ProgressListener {
        fun onProgressReset()

        fun onProgressUpdate(progress: Int)
    }

    /** Times the item's page while it is shown. */
    var timer: ViewTimer? = null
        private set

    /** The page shown. */
    var url: String? = null
        private set

    private var progressListener: ProgressListener? = null

    constructor(activity: FlipboardActivity, webView: FLWebView, callbacks: ViewTimer.Callbacks) : this(activity, webView, null, callbacks)

    init {
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                this@WebDetailView.url = url
                progressListener?.onProgressReset()
                callbacks.onTouchChanged(false)
            }

            override fun onPageFinished(view: WebView, url: String) {
                this@WebDetailView.url = url
                callbacks.onPageFinished(url, isItemPage(url))
                callbacks.onTouchChanged(true)
            }

            /** A link the user follows loads here; leaving the item's page ends its time. */
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (request.isForMainFrame && request.hasGesture()) {
                    callbacks.onLinkClicked()
                    val shown = timer
                    if (shown != null && isItemPage(url)) {
                        callbacks.onPageLeft(shown.timeSpent())
                    }
                }
                return false
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressListener?.onProgressUpdate(newProgress)
            }
        }
        item?.webUrl?.let {
            timer = ViewTimer()
            loadUrl(it)
        }
    }

    private fun isItemPage(url: String?) = item != null && url != null && (url == item.webUrl || url == ReaderModeHelper.readerUrl(item.webUrl))

    fun loadUrl(url: String) {
        this.url = url
        webView.loadUrl(url)
    }

    fun setProgressListener(listener: ProgressListener) {
        progressListener = listener
    }

    /** Shows the page shown as the reader view. */
    fun enterReaderMode() {
        url?.let { loadUrl(ReaderModeHelper.readerUrl(it)) }
    }

    /** Goes back in the page's history; false when there is nothing to go back to. */
    fun handleBackPressed(): Boolean {
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }
}
