/*
 * Shows an EDU message from its intent extras: its id, its pages as JSON, the count of pages
 * already seen, the last page's button label and whether it is a flow's last step. The first page
 * shown is kept in range, each page shown raises the seen count that TorriLiaStore keeps, and back
 * and close both go through onBackPressed.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import flipboard.core.R
import flipboard.model.UserCommsItem
import json.JsonUtil
import torrilia.TorriLiaManager
import torrilia.TorriLiaStore

/**
 * A full-screen EDU message, a page at a time from the first page not seen yet. The primary button
 * goes to the next page and, on the last, accepts the message; closing dismisses it. Either way
 * TorriLiaManager hears of it by the message's id.
 */
class EduFullScreenActivity : FlipboardActivity() {
    private lateinit var id: String
    private lateinit var pages: List<UserCommsItem.Page>
    /**
     * Zero-based index of the page on screen.
     */
    private var page = 0

    override fun getScreenName() = "edu_full_screen"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edu_full_screen)
        id = intent.getStringExtra(EXTRA_ID).orEmpty()
        // A null result from JsonUtil leaves an empty page list.
        pages = JsonUtil.fromJson(intent.getStringExtra(EXTRA_PAGES), Array<UserCommsItem.Page>::class.java)?.toList().orEmpty()
        // The seen count is a count of pages, so it indexes the first unseen page; with 3 pages
        // and 5 seen it opens page 2, and with no pages the range is 0..0.
        page = intent.getIntExtra(EXTRA_SEEN_PAGES, 0).coerceIn(0, (pages.size - 1).coerceAtLeast(0))
        findViewById<Button>(R.id.edu_primary_button).setOnClickListener {
            // Any page but the last just advances.
            if (page < pages.size - 1) {
                page++
                showPage()
            } else {
                // On the last page the message is accepted by its id and the screen closes.
                TorriLiaManager.accept(id, this, null)
                finish()
            }
        }
        // The last step of a flow can only be finished, not skipped.
        findViewById<View>(R.id.edu_close_button).apply {
            visibility = if (intent.getBooleanExtra(EXTRA_LAST_STEP, false)) View.GONE else View.VISIBLE
            // Close goes through onBackPressed, so it reports a dismiss just as the system back
            // does.
            setOnClickListener { onBackPressed() }
        }
        showPage()
    }

    private fun showPage() {
        // getOrNull keeps an empty page list from throwing; the title and description are then
        // null.
        val current = pages.getOrNull(page)
        findViewById<TextView>(R.id.edu_title).text = current?.title
        findViewById<TextView>(R.id.edu_description).text = current?.description
        findViewById<Button>(R.id.edu_primary_button).text =
            if (page < pages.size - 1) getString(R.string.next_button) else intent.getStringExtra(EXTRA_PRIMARY_ACTION)
        // The stored count only grows: going back to an earlier page never lowers it, and showing
        // page 1 records 2.
        TorriLiaStore.setSeenPages(id, maxOf(TorriLiaStore.getSeenPages(id), page + 1))
    }

    override fun onBackPressed() {
        // Every back press reports a dismiss before the screen leaves.
        TorriLiaManager.dismiss(id)
        super.onBackPressed()
    }

    companion object {
        private const val EXTRA_ID = "edu_id"
        private const val EXTRA_PAGES = "edu_pages"
        private const val EXTRA_SEEN_PAGES = "edu_seen_pages"
        private const val EXTRA_PRIMARY_ACTION = "edu_primary_action"
        private const val EXTRA_LAST_STEP = "edu_last_step"

        /**
         * The pages travel as JSON, and a null list is sent as an empty one.
         */
        fun start(activity: Activity, id: String?, pages: List<UserCommsItem.Page>?, seenPages: Int, primaryAction: String, isLastStep: Boolean) {
            activity.startActivity(Intent(activity, EduFullScreenActivity::class.java)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_PAGES, JsonUtil.toJson(pages.orEmpty()))
                .putExtra(EXTRA_SEEN_PAGES, seenPages)
                .putExtra(EXTRA_PRIMARY_ACTION, primaryAction)
                .putExtra(EXTRA_LAST_STEP, isLastStep))
        }
    }
}
