// Stand-in for the MRAID ad container (a vendor web-ad SDK that no registry serves): a WebView
// that loads the ad's HTML and answers the ad's MRAID calls, made as "mraid://" navigations
// (open?url=, expand, close, playVideo?url=; tel: and sms: links when those features are
// supported). It tells the host when the ad has loaded (once its HTML is handed to the WebView),
// expanded and closed.
package flipboard.mraid

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

class MraidView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    enum class Feature { TEL, SMS }

    val webView = WebView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    private var features: List<Feature> = emptyList()
    private var userAgentFormatter: (String) -> String = { it }
    private var openBrowser: (String) -> Unit = {}
    private var callTel: (String) -> Unit = {}
    private var sendSms: (String) -> Unit = {}
    private var playVideo: (String) -> Unit = {}
    private var loaded: () -> Unit = {}
    private var expanded: () -> Unit = {}
    private var closed: () -> Unit = {}
    var isExpanded = false
        private set

    init {
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = handle(request.url)
        }
    }

    fun setUserAgentFormatter(formatter: (String) -> String) {
        userAgentFormatter = formatter
    }

    fun setSupportedFeatures(features: List<Feature>) {
        this.features = features
    }

    fun setMraidNativeFeatureOpenBrowser(callback: (String) -> Unit) { openBrowser = callback }
    fun setMraidNativeFeatureCallTel(callback: (String) -> Unit) { callTel = callback }
    fun setMraidNativeFeatureSendSms(callback: (String) -> Unit) { sendSms = callback }
    fun setMraidNativeFeaturePlayVideo(callback: (String) -> Unit) { playVideo = callback }
    fun setMraidViewLoaded(callback: () -> Unit) { loaded = callback }
    fun setMraidViewExpanded(callback: () -> Unit) { expanded = callback }
    fun setMraidViewClosed(callback: () -> Unit) { closed = callback }

    /** Loads the ad's HTML; [opensdkPreembedded] tells that it carries its own measurement script. */
    fun load(html: String, opensdkPreembedded: Boolean) {
        webView.settings.javaScriptEnabled = true
        webView.settings.userAgentString = userAgentFormatter(webView.settings.userAgentString ?: "")
        webView.loadDataWithBaseURL("https://mraid.local/", html, "text/html", "UTF-8", null)
        Handler(Looper.getMainLooper()).post { loaded() }
    }

    /** Handles a navigation of the ad: an MRAID call, a supported link, or a page to open. */
    fun handle(uri: Uri): Boolean {
        val url = uri.toString()
        when {
            uri.scheme == "mraid" -> when (uri.host) {
                "open" -> uri.getQueryParameter("url")?.let(openBrowser)
                "playVideo" -> uri.getQueryParameter("url")?.let(playVideo)
                "expand" -> if (!isExpanded) { isExpanded = true; expanded() }
                "close" -> if (isExpanded) { isExpanded = false; closed() }
            }
            uri.scheme == "tel" && Feature.TEL in features -> callTel(url)
            uri.scheme == "sms" && Feature.SMS in features -> sendSms(url)
            uri.scheme == "http" || uri.scheme == "https" -> openBrowser(url)
            else -> return false
        }
        return true
    }

    /** Back while expanded closes the ad. */
    fun goBack() {
        handle(Uri.parse("mraid://close"))
    }

    fun reset() {
        isExpanded = false
        webView.loadUrl("about:blank")
    }
}
