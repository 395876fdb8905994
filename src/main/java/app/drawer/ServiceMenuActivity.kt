package app.drawer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.core.R

/** The screen of a service's menu (ServiceMenuFragment, which brings its own toolbar): its folders and feeds, and sign-out. */
class ServiceMenuActivity : FlipboardActivity() {
    override fun getScreenName(): String = "service_menu"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container)
        if (savedInstanceState == null) {
            val args = intent.extras ?: Bundle()
            val fragment = ServiceMenuFragment.newInstance(args.getString(EXTRA_SERVICE_ID), args.getString(EXTRA_PAGE_KEY), args.getString(EXTRA_TITLE), args.getString(EXTRA_ITEM))
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
        }
    }

    companion object {
        private const val EXTRA_SERVICE_ID = "service_id"
        private const val EXTRA_PAGE_KEY = "pageKey"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_ITEM = "sectionListItem"

        /** A page of the service's lists ([pageKey]), or the children of a folder [item] (its JSON) when there is no page key. */
        fun createIntent(context: Context, serviceId: String?, pageKey: String?, title: String?, item: String?): Intent =
            Intent(context, ServiceMenuActivity::class.java).putExtra(EXTRA_SERVICE_ID, serviceId).putExtra(EXTRA_PAGE_KEY, pageKey)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_ITEM, item)
    }
}
