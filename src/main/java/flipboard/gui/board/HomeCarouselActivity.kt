/*
 * Runs the home screen for signed-in users, built around a bottom navigation bar. createIntent
 * encodes a CarouselTarget and an optional section id as extras. onCreate copies the target extras
 * into CarouselViewModel once, builds HomeCarouselController and then BottomNavUiPresenter, and
 * shows that presenter's view. Users who are not logged in are sent to another screen, and the
 * activity finishes before any presenter exists. Back presses, results, saved state and new
 * intents are passed to the two presenters. Each resume posts showPendingPrompts, which shows at
 * most one startup prompt.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import apphooks.ActivityHook
import apphooks.LaunchHook
import flipboard.activities.ActivityViewModel
import flipboard.activities.FlipboardActivity
import flipboard.consent.ConsentHelper
import flipboard.gui.section.ItemLinkOpener
import flipboard.gui.section.SectionEventBus
import flipboard.gui.BottomNavUiPresenter
import flipboard.gui.HomeCarouselController
import flipboard.gui.NotificationBadgeObserver
import flipboard.history.ViewHistory
import flipboard.io.SectionSync
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceDialogs
import flipboard.service.flipboardSettings
import flipboard.util.FlipLog
import app.di.LocaleManager
import rxutil.LoggingSingleObserver
import rxutil.bindActivityCompose
import privacy.PrivacyPolicyChecker
import search.SearchMoreTopics
import sectionlist.SectionListPresenter.SortOrder
import sectionlist.SectionListPresenter.State
import sectionlist.SectionListPresenter.ViewMode
import usage.ItemTracker
import torrilia.FeatureFlags
import torrilia.IntentFactory
import torrilia.LocalTopicsPromptHelper
import torrilia.SectionListState
import torrilia.SectionRouter
import torrilia.TorriLiaManager

class HomeCarouselActivity : FlipboardActivity() {
    companion object {
        /**
         * These keys are private, so only createIntent writes them, and only onCreate and
         * onNewIntent read them.
         */
        private const val EXTRA_TARGET_PAGE_INDEX = "extra_target_page_index"
        private const val EXTRA_HOME_CAROUSEL_TARGET = "extra_home_carousel_target"
        private const val EXTRA_HOME_CAROUSEL_TARGET_SECTION_ID = "extra_home_carousel_target_section_id"
        private const val EXTRA_TARGET_SUB_TAB_ID = "extra_target_sub_tab_id"
        private const val EXTRA_SECTION_ID_TO_OPEN = "extra_section_id_to_open"

        /**
         * Create an Intent with the provided arguments.
         *
         * @param navFrom will be appended to the Intent as "flipboard_nav_from"
         * @param action the target to show when this Activity is opened
         * @param sectionIdToOpen the section id to open when this Activity is opened
         */
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, navFrom: String, action: CarouselTarget? = null, sectionIdToOpen: String? = null) =
            Intent(context, HomeCarouselActivity::class.java).apply {
                // onCreate reads this value back and uses "unknown" when it is missing. An exact
                // value of "startup" turns on the startup-only prompts.
                putExtra("flipboard_nav_from", navFrom)
                // With CLEAR_TOP, any activities above an existing instance in the task are
                // removed. Whether that instance gets onNewIntent or is recreated depends on its
                // launch mode.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                // CoverStoriesTarget is a SectionTarget, so it becomes "section" with section id
                // "auth/flipboard/coverstories". No case in the page-index `when` below matches
                // it, so it gets page 0. Targets that match nothing here store a null target.
                val target = when (action) {
                    is CarouselTarget.CreateBoardTarget -> "create_board"
                    is CarouselTarget.SectionTarget -> {
                        putExtra(EXTRA_HOME_CAROUSEL_TARGET_SECTION_ID, action.sectionId)
                        "section"
                    }
                    else -> null
                }
                putExtra(EXTRA_HOME_CAROUSEL_TARGET, target)
                // index of the bottom navigation tab to open
                putExtra(
                    EXTRA_TARGET_PAGE_INDEX, when (action) {
                        is CarouselTarget.DiscoverTarget -> 3
                        is CarouselTarget.NotificationsTarget -> 4
                        is CarouselTarget.ContentGuideTarget -> {
                            // Content guide opens page 2. The group id is stored as the sub-tab id
                            // and may be null.
                            putExtra(EXTRA_TARGET_SUB_TAB_ID, action.contentGuideGroupId)
                            2
                        }
                        is CarouselTarget.SubTabTarget -> {
                            // SubTabTarget opens page 1 and carries its own sub-tab id.
                            putExtra(EXTRA_TARGET_SUB_TAB_ID, action.subTabId)
                            1
                        }
                        else -> 0
                    }
                )
                // The section to open does not depend on action. An intent can carry both, and
                // onCreate opens this section after building the tabs.
                if (sectionIdToOpen != null) {
                    putExtra(EXTRA_SECTION_ID_TO_OPEN, sectionIdToOpen)
                }
            }
    }

    /**
     * Both presenters are assigned only on the logged-in path of onCreate. getItems,
     * getScreenName, getSection, onActivityResult, onResume and dismissOverlays use them without
     * an isInitialized check.
     */
    private lateinit var homeCarouselPresenter: HomeCarouselController
    private lateinit var bottomNavUiPresenter: BottomNavUiPresenter
    /**
     * These flags are set in onCreate and cleared in onPause. Only the resume that follows
     * creation can pass the startup gate in showPendingPrompts.
     */
    private var fromFirstLaunch = false
    private var fromStartup = false

    /**
     * The ViewModel is scoped to this activity and survives recreation. Its init guard keeps the
     * first intent's target values.
     */
    private val carouselViewModel by lazy { ViewModelProvider(this).get(CarouselViewModel::class.java) }

    public override fun getItems(): List<FeedItem> = bottomNavUiPresenter.getFeedItems()
    override fun getScreenName() = bottomNavUiPresenter.getScreenName()
    override fun getSection() = bottomNavUiPresenter.getSection()

    /**
     * The controller handles the result first. The local topics helper then checks it under the
     * same "app_launch" tag that showPendingPrompts uses.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, intent)
        LocalTopicsPromptHelper.onActivityResultFor(this, requestCode, resultCode, "app_launch")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both hooks run before super.onCreate.
        LaunchHook.process(this)
        ActivityHook.attach(this)
        super.onCreate(savedInstanceState)
        launchedByFlipboard = true

        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        fromFirstLaunch = intent.getBooleanExtra("from_first_launch", false)
        FlipLog.main.info("Is from first launch: $fromFirstLaunch")
        fromStartup = navFrom == "startup"

        // Only signed-in users see this screen. Others are handed on, and the activity
        // finishes before any presenter is built. That is why onDestroy and onNewIntent check
        // isInitialized before using bottomNavUiPresenter.
        if (!FlipboardManager.instance.isLoggedIn()) {
            // Briefing-plus users are routed straight to a section.
            if (FlipboardManager.instance.isBriefingPlus) {
                SectionRouter.routeToSection(this, navFrom, "briefing_plus_unknown")
            } else {
                // The smartlink flag is saved first. Then every extra of the original intent is
                // copied onto the new one; getIntent() is needed because the local `intent`
                // shadows it.
                flipboardSettings.edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                val intent = IntentFactory.createIntent(this, navFrom)
                intent.putExtras(getIntent())
                startActivity(intent)
            }
            // Returning here means none of the lateinit properties are ever assigned on this path.
            finish()
            return
        }
        // Enabled before the content view is set. dismissOverlays checks bottomSheetLayout first.
        setBottomSheetEnabled(true)

        carouselViewModel.init {
            targetPageIndex = intent.getIntExtra(EXTRA_TARGET_PAGE_INDEX, 0)
            target = intent.getStringExtra(EXTRA_HOME_CAROUSEL_TARGET)
            targetSectionId = intent.getStringExtra(EXTRA_HOME_CAROUSEL_TARGET_SECTION_ID)
        }
        // The controller must exist first, because BottomNavUiPresenter takes it as an argument.
        homeCarouselPresenter = HomeCarouselController(this, carouselViewModel, savedInstanceState)
        val subTabId = intent.getStringExtra(EXTRA_TARGET_SUB_TAB_ID)
        // The sub-tab id goes straight to the presenter and is not kept in the ViewModel.
        bottomNavUiPresenter = BottomNavUiPresenter(this, carouselViewModel, homeCarouselPresenter, subTabId, navFrom)

        setContentView(bottomNavUiPresenter.getView())
        // A group magazine made with a root topic gets its topic board here; home's bottom nav has
        // no notifications tab, so no badge shows the unread count.
        NotificationBadgeObserver.observeNotificationCount(this) { }

        touchEnabled = false

        // The listener returns the Boolean from dismissOverlays, which is true when the press was
        // consumed.
        addOnBackPressedListener {
            dismissOverlays()
        }

        val launchFrom = intent.getStringExtra("launch_from")
        // Only a "launch_from" value of exactly "widget" records a click on the cover stories
        // section.
        if (launchFrom == "widget") {
            ItemTracker.trackWidgetClick(intent, "auth/flipboard/coverstories", null, null)
        }

        // Refreshed only once the user's sections have expired at the current time.
        if (SectionSync.isExpired(System.currentTimeMillis())) {
            SectionSync.refresh()
        }

        // The section opens after the content view is set, using the same navFrom.
        intent.getStringExtra(EXTRA_SECTION_ID_TO_OPEN)?.let { sectionId ->
            ItemLinkOpener.buildSectionLink(sectionId).open(
                this@HomeCarouselActivity,
                navFrom
            )
        }
    }

    override fun onDestroy() {
        // The check is needed because an activity that finished for a logged-out user never built
        // the presenter.
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.destroy()
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // The page index, sub-tab and section to open are re-read here; target and targetSectionId
        // are not. navFrom may be null, unlike in onCreate, which falls back to "unknown".
        val targetPageIndex = intent.getIntExtra(EXTRA_TARGET_PAGE_INDEX, 0)
        val subTabId = intent.getStringExtra(EXTRA_TARGET_SUB_TAB_ID)
        val navFrom = intent.getStringExtra("flipboard_nav_from")
        // On an activity that was never initialized, the new intent is ignored completely.
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.onNewIntent(targetPageIndex, subTabId, navFrom)
            intent.getStringExtra(EXTRA_SECTION_ID_TO_OPEN)?.let { sectionId ->
                ItemLinkOpener.buildSectionLink(sectionId).open(
                    this@HomeCarouselActivity,
                    navFrom ?: "unknown"
                )
            }
        }
    }

    /**
     * The flags are cleared before super, so later resumes run only the first consent check.
     */
    override fun onPause() {
        fromFirstLaunch = false
        fromStartup = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        ServiceDialogs.showStartupPrompts(this)
        // Posting delays the prompts until the view's message queue runs them, after the startup
        // prompts are requested.
        contentView.post { showPendingPrompts() }
        // A new subscription is made on every resume. Only "follow_tab_tip_id" shows a comm,
        // anchored to the presenter's tooltip anchor, and every other id is ignored.
        TorriLiaManager.seenIdSubject.observable
            .bindActivityCompose(this)
            .doOnNext { commId ->
                when (commId) {
                    "follow_tab_tip_id" -> {
                        TorriLiaManager.showCommById(
                            this@HomeCarouselActivity,
                            "follow_tab_tip_id",
                            bottomNavUiPresenter.getTooltipAnchor()
                        )
                    }
                }
            }
            .subscribe(LoggingSingleObserver())
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // The tooltip is refreshed each time fragments resume, and also from
        // showSearchMoreTopicsHint.
        homeCarouselPresenter.updateTooltip()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Controller state is written after super, into the bundle that is passed back to its
        // constructor.
        homeCarouselPresenter.saveState(outState)
    }

    /**
     * An open bottom sheet takes priority. When none is open, the presenter decides whether the
     * back press is consumed.
     */
    private fun dismissOverlays(): Boolean {
        if (bottomSheetLayout.isSheetShowing()) {
            bottomSheetLayout.dismissSheet()
            return true
        } else {
            return bottomNavUiPresenter.handleBackPress()
        }
    }

    // Shows at most one of the pending prompts or hints, in order of priority.
    private fun showPendingPrompts() {
        // The chain stops at the first condition that returns true. This first consent check runs
        // on every resume; the rest only on a startup launch that is not a first launch. For
        // example, when consent and the privacy check both return false in an English locale with
        // "launch_group_magazines" off, only the group magazines tip shows.
        if (ConsentHelper.tryRetrieveConsentStatus(this)) {
            FlipLog.main.d("attempting to show GDPR consent prompt")
        } else if (!fromFirstLaunch && fromStartup) {
            if (PrivacyPolicyChecker.shouldShowPrivacyChange(this)) {
                FlipLog.main.d("Showing privacy policy changed dialog")
            } else if (LocaleManager.isEnglishLocale() && !FeatureFlags.isEnabled("launch_group_magazines")) {
                TorriLiaManager.showGroupMagazinesTip(this)
                FlipLog.main.d("Showing Group Magazines EDU")
            } else if (showSearchMoreTopicsHint()) {
                FlipLog.main.d("Showing search more topics hint")
            } else if (LocalTopicsPromptHelper.shouldShowLocalTopicsPrompt(this@HomeCarouselActivity, "app_launch")) {
                FlipLog.main.d("showing local topics prompt")
            } else if (!FeatureFlags.isEnabled("personalize_for_you")) {
                TorriLiaManager.markSeen("personalize_for_you")
            } else if (bottomNavUiPresenter.tryShowViewHistoryEdu(ViewHistory::tryShowViewHistoryEduOnHome)) {
                FlipLog.main.d("Showing view history EDU")
            } else if (ConsentHelper.tryRetrieveConsentStatus(this, true)) {
                FlipLog.main.d("attempting to show GDPR consent prompt, forcing a use of the consent library")
            }
        }
    }

    private fun showSearchMoreTopicsHint(): Boolean {
        // The method returns true after asking the controller to update its tooltip. It records
        // nothing itself, so it can return true on every startup resume that reaches it.
        if (SearchMoreTopics.isEnabled() && !FeatureFlags.isEnabled("search_more_topics_tooltip")) {
            homeCarouselPresenter.updateTooltip()
            return true
        }
        return false
    }

    /**
     * createIntent turns these targets into extras: CreateBoardTarget and SectionTarget subclasses
     * set a string target, and the others pick a page index and a sub-tab.
     */
    sealed class CarouselTarget {
        open class SectionTarget(val sectionId: String) : CarouselTarget()
        class CoverStoriesTarget : SectionTarget("auth/flipboard/coverstories")
        class CreateBoardTarget : CarouselTarget()
        class ContentGuideTarget(val contentGuideGroupId: String? = null) : CarouselTarget()
        class DiscoverTarget : CarouselTarget()
        class NotificationsTarget : CarouselTarget()
        class SubTabTarget(val subTabId: String? = null) : CarouselTarget()
    }

    /**
     * Holds the page target together with the section list state the presenters read and write,
     * keyed by Section.
     */
    class CarouselViewModel : ActivityViewModel(), SectionListState, State {
        private var initialized = false

        var target: String? = null
        var targetSectionId: String? = null
        /**
         * 0 selects the first bottom navigation tab, which is also createIntent's default.
         */
        var targetPageIndex = 0

        override var isLoaded = false
        override var hasPendingUpdate = false
        override val sectionStates: MutableMap<Section, SectionEventBus> = mutableMapOf()
        /**
         * Constant key under which this list state is identified.
         */
        override fun getNavKey() = "home_carousel"
        override var sectionTipShown: MutableMap<Section, Boolean> = mutableMapOf()
        override var sectionTitles: MutableMap<Section, String> = mutableMapOf()
        override var sortOrder: SortOrder = SortOrder.ALL
        override var searchHint: CharSequence = ""
        override var viewMode: ViewMode = ViewMode.USER_DEFINED

        /**
         * The block runs once per ViewModel instance. An activity recreated with a new intent
         * keeps the old target values.
         */
        fun init(initialization: CarouselViewModel.() -> Unit) {
            if (!initialized) {
                initialized = true
                initialization()
            }
        }
    }
}
