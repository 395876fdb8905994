package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar

/** A screen that shows one page, picked by its key: change the email, or update the password. */
class GenericActivity : FlipboardActivity() {
    /** A page of the screen: its toolbar title, its key, its view, and the results of the screens it starts. */
    interface Page {
        val title: String
        val pageKey: String
        val rootView: View
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    private var page: Page? = null

    override fun getScreenName() = page?.pageKey ?: "generic"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = when (intent.getStringExtra(EXTRA_PAGE_KEY)) {
            "change_email" -> ChangeEmailPage(this)
            "update_password" -> UpdatePasswordPage(this)
            else -> return finish()
        }
        this.page = page
        setContentView(R.layout.fragment_container_with_toolbar)
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.title = page.title
        findViewById<FrameLayout>(R.id.fragment_container).addView(page.rootView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        page?.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private const val EXTRA_PAGE_KEY = "extra_page_key"

        /** The screen of the page [pageKey] ("change_email", "update_password"). */
        @JvmStatic
        fun createIntent(context: Context, pageKey: String, navFrom: String?): Intent =
            Intent(context, GenericActivity::class.java).putExtra(EXTRA_PAGE_KEY, pageKey).putExtra("extra_nav_from", navFrom)
    }
}
