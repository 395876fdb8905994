package testing

import android.webkit.WebView
import flipboard.activities.ServiceLoginActivity
import flipboard.core.R
import loginpages.LoginPageServer
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf

/**
 * The web view's part, which Robolectric's web view does not play: it loads the login page of
 * [activity], follows redirects, submits the form, and hands each URL to the screen's client first.
 */
fun LoginPageServer.signInOnThePage(activity: ServiceLoginActivity, username: String, password: String) {
    val webView = activity.findViewById<WebView>(R.id.web_view)
    val client = shadowOf(webView).webViewClient
    val http = OkHttpClient.Builder().followRedirects(false).build()
    var url = shadowOf(webView).lastLoadedUrl
    var form: FormBody? = null
    while (!client.shouldOverrideUrlLoading(webView, url)) {
        http.newCall(Request.Builder().url(url).apply { form?.let { post(it) } }.build()).execute().use { response ->
            val location = response.header("Location")
            if (location != null) {
                url = location
                form = null
            } else {
                val hidden = Regex("""name="(\w+)" value="([^"]*)"""").findAll(response.body!!.string()).associate { it.groupValues[1] to it.groupValues[2].replace("&amp;", "&") }
                form = FormBody.Builder().apply { hidden.forEach { (k, v) -> add(k, v) } }.add("username", username).add("password", password).add("action", "signin").build()
                url = baseUrl + "authorize"
            }
        }
    }
}
