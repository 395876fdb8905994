/*
 * Reads the section id from the intent and finishes at once when there is none; otherwise it gets
 * the section from the user, builds the toolbar, and puts an AdReportingPresenter's view in the
 * container. The presenter follows the activity's lifecycle. It is active between onResume and
 * onPause, and its state is saved under STATE_PRESENTER in onSaveInstanceState and handed back on
 * recreation. It is destroyed in onDestroy.
 */
package flipboard.activities

import actions.AdReportingPresenter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import flipboard.core.R
import flipboard.gui.MagazineInfoDialog
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Shows one section's feed, as [AdReportingPresenter] pages it; the section comes from the intent
 * ([createIntent]).
 */
class SectionActivity : SectionActivityBase() {
    /**
     * Null until onCreate gets past the id check; getSection returns it as is, so callers through
     * the base class can see null.
     */
    private var section: Section? = null
    private var presenter: AdReportingPresenter? = null

    override fun getSection(): Section? = section

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val remoteId = intent.getStringExtra(EXTRA_SECTION_ID)
        // With no id, the activity finishes and returns before setContentView. That leaves section
        // and presenter null, so the lifecycle methods below skip the presenter through their null
        // checks.
        if (remoteId == null) {
            finish()
            return
        }
        val section = FlipboardManager.instance.user.getSectionById(remoteId, intent.getStringExtra(EXTRA_FEED_TYPE),
            intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_SERVICE), intent.getStringExtra(EXTRA_IMAGE_URL), false)
        this.section = section
        setContentView(R.layout.fragment_container_with_toolbar)
        getFLToolbar().title = section.title
        setupToolbar(getFLToolbar())
        if (section.isMagazine) {
            // A magazine's toolbar offers its info sheet: owner, contributors, follow.
            getFLToolbar().menu.add(R.string.magazine_info).setOnMenuItemClickListener {
                MagazineInfoDialog.createFragment(section).show(supportFragmentManager, "magazine_info")
                true
            }
        }
        // The presenter gets "section" as navFrom when the intent carried none.
        val presenter = AdReportingPresenter(this, section, navFrom ?: "section")
        this.presenter = presenter
        findViewById<FrameLayout>(R.id.fragment_container).addView(presenter.view)
        // On recreation, the bundle written in onSaveInstanceState goes to restoreState after the
        // view has been added. On a first start savedInstanceState is null and nothing is
        // restored.
        savedInstanceState?.getBundle(STATE_PRESENTER)?.let(presenter::restoreState)
    }

    override fun onResume() {
        super.onResume()
        // setActive(true, false) here and setActive(false, false) before super.onPause keep the
        // presenter active only while the screen is resumed.
        presenter?.setActive(true, false)
    }

    override fun onPause() {
        presenter?.setActive(false, false)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.let { outState.putBundle(STATE_PRESENTER, it.getBundle()) }
    }

    override fun onDestroy() {
        // The presenter is destroyed before super.onDestroy; it is null when onCreate finished
        // early.
        presenter?.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Keys of the intent extras: createIntent writes them and onCreate reads them back.
         */
        const val EXTRA_SECTION_ID = "sid"
        const val EXTRA_FEED_TYPE = "extra_section_feed_type"
        const val EXTRA_TITLE = "extra_section_title"
        const val EXTRA_SERVICE = "extra_section_service"
        const val EXTRA_IMAGE_URL = "extra_section_image_url"
        private const val STATE_PRESENTER = "section_presenter"

        /** Opens the section [remoteId]; the other values name it until its feed is loaded. */
        @JvmStatic
        fun createIntent(context: Context, remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, navFrom: String): Intent =
            Intent(context, SectionActivity::class.java)
                .putExtra(EXTRA_SECTION_ID, remoteId)
                .putExtra(EXTRA_FEED_TYPE, feedType)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_SERVICE, service)
                .putExtra(EXTRA_IMAGE_URL, imageUrl)
                .putExtra("extra_nav_from", navFrom)
    }
}
