// Stand-in for the single sign-on SDKs (Google, Facebook, Twitter, Samsung), which cannot be had
// here. Their sign-in screen is SsoSignInActivity: it offers the account that the flap stand-in
// holds for the service, and answers with a token that flap issued, or with a cancel.
package signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.service.FlipboardManager
import flipboard.service.ServerUrls
import okhttp3.Request
import org.json.JSONObject

object SsoSignIn {
    const val EXTRA_SERVICE = "service"
    const val EXTRA_TOKEN = "token"
    const val EXTRA_ERROR = "error"

    /** The four services sign in on any device here. */
    fun isAvailable(context: Context, service: String): Boolean = service in listOf("google", "facebook", "twitter", "samsung")

    fun signInIntent(context: Context, service: String): Intent = Intent(context, SsoSignInActivity::class.java).putExtra(EXTRA_SERVICE, service)
}

/** The service's sign-in screen: "Continue as <name>" or "Cancel". */
class SsoSignInActivity : Activity() {
    private var token: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = intent.getStringExtra(SsoSignIn.EXTRA_SERVICE)
        val title = TextView(this).apply { text = "Sign in with $service" }
        val account = Button(this).apply { isEnabled = false; text = "…" }
        val cancel = Button(this).apply { text = "Cancel" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title); addView(account); addView(cancel)
        })
        cancel.setOnClickListener { setResult(RESULT_CANCELED); finish() }
        account.setOnClickListener { setResult(RESULT_OK, Intent().putExtra(SsoSignIn.EXTRA_TOKEN, token)); finish() }
        Thread {
            val answer = try {
                val request = Request.Builder().url(ServerUrls.getFlapBaseUrl() + "v1/sso/token?service=$service").build()
                FlipboardManager.instance.httpManager.okHttpClient.newCall(request).execute().use { JSONObject(it.body!!.string()) }
            } catch (e: Exception) {
                JSONObject().put("errormessage", e.toString())
            }
            Handler(Looper.getMainLooper()).post {
                if (answer.optBoolean("success")) {
                    token = answer.getString("token")
                    account.text = "Continue as ${answer.getString("name")}"
                    account.isEnabled = true
                } else {
                    setResult(RESULT_CANCELED, Intent().putExtra(SsoSignIn.EXTRA_ERROR, answer.optString("errormessage")))
                    finish()
                }
            }
        }.start()
    }
}
