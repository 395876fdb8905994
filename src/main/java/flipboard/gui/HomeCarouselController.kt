/*
 * Builds and runs the home carousel: a ViewPager of section pages plus a create-board page, with a
 * sliding title strip and an edit-home button above it. The init block inflates the layout and
 * restores the last page and presenter state if they were saved recently enough. It then wires the
 * adapter and subscribes to section-sync, user and overlay events, most of which end in
 * reloadSections, which swaps the adapter's sections and reselects a page. Board creation goes
 * through createBoard, which may first send an anonymous user to log in and keeps pendingAction so
 * invokePending can run it again. A created board is stored in pendingNewSection, so the next
 * section reload scrolls to it.
 */
package flipboard.gui

import actions.AdReportingPresenter
import analytics.logBoardCreate
import actions.BoardDialogs
import ads.reporting.MagazineActions
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.flipboard.customFeed.CustomFeedNavigator
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import dialogs.ProgressDialogFragment
import features.CustomFeedFlags
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.board.BoardCreateMenu
import flipboard.gui.board.BoardSectionActions
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.board.showSectionMenu
import flipboard.io.SectionSync
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.Section
import flipboard.service.SectionRequest
import flipboard.service.User
import flipboard.service.config
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import rxutil.LoggingSingleObserver
import rxutil.bindActivityCompose
import extensions.observeOnMain
import torrilia.BoardUsageEvents
import torrilia.TooltipPrefs
import torrilia.TorriLiaManager
import torrilia.UserSession
import util.CollectionUtil
import util.OverlayTracker
import java.util.concurrent.TimeUnit

/**
 * View controller for the home carousel page.
 */
class HomeCarouselController(private val activity: FlipboardActivity, model: HomeCarouselActivity.CarouselViewModel, savedState: Bundle?) : HomeCarouselPage {
    /**
     * Built in init and set as the pager's adapter; every index-to-section, presenter and
     * remote-id lookup in this class goes through it.
     */
    private val adapter: HomeCarouselAdapter

    /**
     * The layout is inflated with a null parent in init, which lint reports as InflateParams.
     */
    @SuppressLint("InflateParams")
    private val carouselView: View
    private val viewPager: HomeCarouselViewPager
    private val headerWrapper: View
    private val titleLayout: SlidingTitleLayout
    private val editHomeButton: View
    /**
     * Stays false until the first reloadSections emission; it gates tooltip display and the model
     * target updates in onPageSelected.
     */
    private var sectionsLoaded = false
    /**
     * Set when an anonymous user accepts the account prompt, and cleared again if login fails;
     * invokePending runs it at most once.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Set by sectionStateFor once a board is added to home, and used up by scrollToPendingSection
     * after the next Changed reload.
     */
    private var pendingNewSection: NewlyAddedSection? = null
    /**
     * Records that updateTooltip was called before sections loaded, so the Changed reload can call
     * it again.
     */
    private var tooltipPending = false
    /**
     * Keeps onEnterPage and onExitPage from logging or toggling the adapter twice for the same
     * transition.
     */
    private var isEntered = false
    private var pendingEdit = false
    /**
     * Index of the page whose presenter the back press already closed, or -1 for none;
     * onPageSelected resets it.
     */
    private var closedPage = -1
    val feedItems: List<FeedItem>
        get() = adapter.feedItems
    val currentRemoteId: String?
        get() = adapter.remoteIdAt(viewPager.currentItem)
    val currentSection: Section?
        get() = adapter.sectionAt(viewPager.currentItem)

    override val view: View
        get() = carouselView

    /**
     * Handles only the create-board request; a successful result without a "magazine_id" extra
     * throws IllegalArgumentException.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_CREATE_BOARD) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val magazineId = data.getStringExtra("magazine_id")
                        ?: throw IllegalArgumentException("Required value was null.")
                val addToHome = data.getBooleanExtra("add_to_home", false)
                val wasGroup = data.getBooleanExtra("magazine_was_group", false)
                if (addToHome) {
                    // Jumps to the create-board page without animation, then scrolls to the new
                    // magazine's page after a SCROLL_ANIM_DURATION delay.
                    viewPager.setCurrentItem(adapter.createBoardIndex(), false)
                    viewPager.scrollToPositionWithAnimationDelay(adapter.indexOfRemoteId(magazineId), SCROLL_ANIM_DURATION)
                }
                // For a magazine created as a group, the share sheet opens, but only if the user
                // already holds that magazine.
                if (wasGroup) {
                    val magazine = FlipboardManager.instance.user.getMagazine(magazineId)
                    if (magazine != null) {
                        MagazineActions.shareMagazine(
                                magazine, activity,
                                null, "magazine_create")
                    }
                }
            }
        }
    }

    /**
     * Returns true when it used the press. Example on page 3 with content: the first press closes
     * page 3's presenter and sets closedPage to 3, and the second jumps to page 0, which resets
     * closedPage to -1. The third closes page 0's presenter if it has content, and the fourth
     * returns false so the caller handles it.
     */
    fun handleBackPress(): Boolean {
        val sectionPresenter: AdReportingPresenter? = adapter.presenterAt(adapter.selectedIndex())
        // a page is closed (taken back to its top) once; the next press goes on
        if (sectionPresenter != null && !sectionPresenter.isEmpty && closedPage != adapter.selectedIndex()) {
            sectionPresenter.close()
            closedPage = adapter.selectedIndex()
        } else if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
        } else {
            return false
        }
        return true
    }

    /**
     * A no-op when nothing is pending; otherwise runs the saved createBoard retry once and clears
     * it.
     */
    fun invokePending() {
        pendingAction?.invoke()
        pendingAction = null
    }

    /**
     * Stores the current section's remote id with an elapsedRealtime timestamp, which init
     * compares against the restore age limit. The presenter bundle and its page index are written
     * only when the selected presenter has content.
     */
    fun saveState(outState: Bundle) {
        val currentSection = currentSection
        outState.putString(STATE_SECTION_ID, currentSection?.getRemoteId())
        outState.putLong(STATE_SECTION_ID_TIMESTAMP, SystemClock.elapsedRealtime())
        val selectedIndex = adapter.selectedIndex()
        val sectionPresenter: AdReportingPresenter? = adapter.presenterAt(selectedIndex)
        if (sectionPresenter != null && !sectionPresenter.isEmpty) {
            outState.putBundle(STATE_SECTION_PRESENTER, sectionPresenter.getBundle())
            outState.putInt(STATE_SECTION_PRESENTER_PAGE, selectedIndex)
        }
    }

    /**
     * Logs "home_carousel_enter" with the transition as "source" only on the first call after an
     * exit.
     */
    override fun onEnterPage(remoteId: String?, viewTransition: String?) {
        if (!isEntered) {
            isEntered = true
            val bundle = Bundle()
            bundle.putString("source", viewTransition)
            FlipboardManager.instance.analytics.logEvent("home_carousel_enter", bundle)
            adapter.setPageEntered(true)
        }
    }

    override fun onExitPage() {
        if (isEntered) {
            isEntered = false
            adapter.setPageEntered(false)
        }
    }

    /**
     * Example: overlayOpen 0.5 gives alpha 0.5 and stays visible; 0.9 clamps to 0.8, giving alpha
     * 0.2, and the button is hidden. The button therefore never fades below 0.2 while it is shown.
     */
    private fun onScrollPositionChanged(overlayOpen: Float) {
        editHomeButton.setAlpha(1f - CollectionUtil.clamp(overlayOpen, 0f, MAX_HEADER_FADE))
        editHomeButton.setVisibility(if (overlayOpen >= MAX_HEADER_FADE) View.INVISIBLE else View.VISIBLE)
    }

    /**
     * Logs an "edit_home" tap before opening the board-create menu for the home carousel.
     */
    private fun onEditHomeClicked(v: View?) {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, "edit_home")
        event.submit()
        BoardCreateMenu(activity, UsageEvent.MethodEventData.home_carousel).show()
    }

    /** A page's menu (a long press on its title): a magazine's own sheet, else the section's menu. */
    private fun showPageMenu(section: Section) {
        val method = UsageEvent.MethodEventData.home_carousel
        if (section.isMagazine) MagazineActions.showSectionMenu(activity, section, true, method, "home_carousel")
        else showSectionMenu(activity, section, method, "home_carousel")
    }

    /**
     * Loads sections on the IO scheduler and applies them on the main thread. The selection is
     * captured before setSections because page indexes can shift once the list changes. The
     * completion callback runs only after a successful load; errors are printed.
     */
    private fun reloadSections(scrollToRemoteId: String? = null, completionCallback: (() -> Unit)? = null) {
        // The emitted value is destructured, and only its first component, the section list, is
        // used.
        CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(SectionSync.loadSections())).doOnNext { (loaderSections) ->
            val createBoardSelected = adapter.selectedIndex() == adapter.createBoardIndex()
            val currentSection = adapter.sectionAt(adapter.selectedIndex())
            adapter.setSections(loaderSections)
            sectionsLoaded = true

            // if remoteId is not null, we scroll to that page
            // if remoteId is null but the Create Board page was selected, keep it selected
            // otherwise, keep a currently selected board if any
            if (scrollToRemoteId != null) {
                val index = adapter.indexOfRemoteId(scrollToRemoteId)
                if (index != -1) {
                    viewPager.setCurrentItem(index, false)
                }
            } else if (createBoardSelected) {
                viewPager.setCurrentItem(adapter.createBoardIndex(), false)
            } else if (currentSection != null) {
                val index = adapter.indexOfRemoteId(currentSection.getRemoteId())
                // A missing id gives -1, and the range check also keeps the pager away from
                // non-section pages such as create-board, so the pager stays where it is.
                if (index in 0..<loaderSections.size) {
                    viewPager.setCurrentItem(index, false)
                }
            }

            if (completionCallback != null) {
                completionCallback()
            }
        }.doOnError { error: Throwable -> printError(error) }.subscribe(LoggingSingleObserver())
    }

    /**
     * Anonymous users get an account prompt and return early. Accepting stores a retry of this
     * call and starts login with REQUEST_CODE_CREATE_ACCOUNT. Choosing "not now" only dismisses
     * the prompt.
     */
    private fun createBoard(topic: TopicInfo) {
        if (UserSession.isAnonymousUser()) {
            logPrompt(UsageEvent.EventAction.display)
            val dialog = AlertDialogFragment()
            dialog.setTitle(R.string.create_account_prompt_title)
            dialog.setMessage(R.string.create_account_prompt_smart_magazines)
            dialog.setPositiveButton(R.string.continue_button)
            dialog.setListener(object : DialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    logPrompt(UsageEvent.EventAction.tap_action)
                    pendingAction = { createBoard(topic) }
                    AccountLoginActivity.launchForResult(activity, "boards", null, false, false, false, false, false, REQUEST_CODE_CREATE_ACCOUNT) { loginResult ->
                        if (!loginResult.isSuccess) pendingAction = null
                    }
                }
            })
            dialog.setNegativeButton(R.string.not_now_button)
            dialog.show(activity, "create_account_prompt")
            return
        }
        // Custom boards open the custom feed when that flag is on. Otherwise they open the
        // magazine creator with REQUEST_CODE_CREATE_BOARD, whose result comes back through
        // onActivityResult.
        if (topic is BoardsRecyclerView.CustomBoardInfo) {
            if (CustomFeedFlags.isCustomFeedEnabled()) {
                CustomFeedNavigator.openCustomFeed(activity, "home_carousel")
            } else {
                CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.MagazineType.Board, true, "home_carousel", REQUEST_CODE_CREATE_BOARD, null, null, topic.remoteid, null, null, null)
            }
        } else {
            // The progress dialog is dismissed in doFinally, so it closes on success and on error
            // alike.
            val progressDialog = ProgressDialogFragment()
            progressDialog.setMessage(R.string.loading)
            progressDialog.show(activity, "creating_board")

            val loader: Observable<Section>
            // A topic asks the server to create a board rooted at that topic and records it
            // through saveTopicSection. Anything else is wrapped locally as a "board" section with
            // no network call.
            if (topic.isTopic) {
                loader = FlipboardManager.instance.flapClient.getFlapService().createBoardWithRootTopic(topic.title, topic.remoteid, listOf(topic.remoteid))
                        .map { this.toSection(it) }
                        .doOnNext { section: Section -> saveTopicSection(section, topic) }
                        .doOnError { error: Throwable -> handleTopicError(error) }
            } else {
                loader = Observable.just(Section(topic.remoteid, "board", topic.title, topic.service, null, false))
            }
            // For each board the chain logs a successful exit event and follows the root topic if
            // needed. It then adds the section to home; that success sets pendingNewSection, and
            // the add_to_home edit event is sent with 1 on success and 0 on failure.
            CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(loader)
                    .flatMap { section: Section ->
                        BoardUsageEvents.createEvent(UsageEvent.EventAction.exit)
                                .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                                .set(UsageEvent.CommonEventData.success, 1)
                                .submit()

                        // follow the board's root topic if it is not followed yet
                        val topicInfo = section.meta.rootTopic
                        // For topic boards saveTopicSection set rootTopic just before this step.
                        val targetSection = if (topicInfo != null) FlipboardManager.instance.user.getSectionById(topicInfo) else null
                        if (targetSection != null && !targetSection.isFollowing) {
                            FlipboardManager.instance.user.followSection(targetSection, true, true, "find_your_passion", null, null, null, null)
                        }
                        SectionSync.addSection(section, "board_creation")
                                .doOnNext {
                                    sectionStateFor(section, topic)
                                    MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 1)
                                }
                                .doOnError { MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 0) }
                    })
                    .doFinally { progressDialog.dismiss() }
                    .doOnError { error: Throwable ->
                        if (error is InvalidStateException) {
                            BoardDialogs.show(activity, topic.title) { createBoard(topic) }
                        } else {
                            val errorDialog = AlertDialogFragment()
                            errorDialog.setTitle(R.string.compose_upload_failed_title)
                            errorDialog.setMessage(R.string.please_try_again_later)
                            errorDialog.show(activity, "error_creating_board")
                            error.printStackTrace()
                        }
                    }
                    .subscribe(LoggingSingleObserver())
        }
    }

    /**
     * Uses only the first board in the response, so an empty result throws NoSuchElementException
     * and a null remoteid throws through the !! operator. The board id is copied into the
     * section's meta.
     */
    private fun toSection(boardsResponse: BoardsResponse): Section {
        val board = boardsResponse.results.first()
        return Section(board.remoteid!!, board.feedType, board.title, board.service, null, false).also { it.meta.boardId = board.boardId }
    }

    /**
     * Runs for each created topic board before it is added to home: it records the root topic,
     * posts a BoardRequest for the new board and logs a successful topical board creation.
     */
    private fun saveTopicSection(newSection: Section, topic: TopicInfo) {
        newSection.meta.rootTopic = topic.remoteid
        User.EVENTS.send(BoardRequest(FlipboardManager.instance.user, newSection.getRemoteId()))
        logBoardCreate("topical_board", 1, "home_carousel")
    }

    /**
     * Clears pendingNewSection before scrolling so a later reload does not repeat the scroll. It
     * uses the same jump-then-scroll as onActivityResult. Once the scroll ends, a personalizable
     * board opens board actions; otherwise a stale cover story is fetched on IO.
     */
    private fun scrollToPendingSection() {
        if (pendingNewSection == null) {
            return
        }
        val newlyAddedRemoteId = pendingNewSection!!.remoteId
        val canPersonalize = pendingNewSection!!.canPersonalize
        pendingNewSection = null
        viewPager.setCurrentItem(adapter.createBoardIndex(), false)
        viewPager.scrollToPositionWithAnimationDelay(adapter.indexOfRemoteId(newlyAddedRemoteId), SCROLL_ANIM_DURATION) {
            val section: Section? = adapter.sectionAt(viewPager.currentItem)
            if (canPersonalize && section != null) {
                section.needsPersonalization = true
                BoardSectionActions.launch(
                        activity, section, UsageEvent.MethodEventData.cover, "find_your_passion")
            } else if (section != null && section.needsCoverStoryRefresh()) {
                CollectionUtil.subscribeOnIo(FlipboardManager.instance.flapClient.fetchCoverStory(section)).subscribe(LoggingSingleObserver())
            }
        }
    }

    /**
     * Before sections load it only records the request. Afterwards the tooltip is anchored on the
     * create-board title and shown only when SectionSync.tooltipCount() is 0; its callback stores
     * the tooltip's preference flag.
     */
    fun updateTooltip() {
        if (sectionsLoaded) {
            tooltipPending = false
            if (SectionSync.tooltipCount() == 0) {
                TorriLiaManager.showCommById(activity, "search_more_topics_tooltip", titleLayout.titleViewAt(adapter.createBoardIndex())) {
                    TooltipPrefs.putBoolean("search_more_topics_tooltip", true)
                }
            }
        } else {
            tooltipPending = true
        }
    }

    /**
     * canPersonalize is true only for topic boards whose customizationType is not "none".
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    init {
        val inflater = LayoutInflater.from(activity)
        carouselView = inflater.inflate(R.layout.home_carousel, null)
        viewPager = carouselView.findViewById(R.id.home_carousel_viewpager)
        headerWrapper = carouselView.findViewById(R.id.home_carousel_header_wrapper)
        titleLayout = carouselView.findViewById(R.id.home_carousel_title_slider)
        editHomeButton = carouselView.findViewById(R.id.home_carousel_header_edit_home)

        // restore state
        val savedSectionId: String?
        var savedSectionPresenterPair: Pair<Int, Bundle>? = null
        /**
         * Example with a 300-second limit: state saved 120 s ago restores the page and presenter,
         * while state saved 400 s ago is ignored and the default page is loaded. A missing
         * timestamp reads as 0, so the age equals the time since boot.
         */
        if (savedState != null && (SystemClock.elapsedRealtime() - savedState.getLong(STATE_SECTION_ID_TIMESTAMP) < TimeUnit.SECONDS.toMillis(
                        config.maxStateRestoreAgeSeconds.toLong()))) {
            savedSectionId = savedState.getString(STATE_SECTION_ID)
            val bundle = savedState.getBundle(STATE_SECTION_PRESENTER)
            if (bundle != null) {
                savedSectionPresenterPair = Pair(savedState.getInt(STATE_SECTION_PRESENTER_PAGE), bundle)
            }
        } else {
            savedSectionId = null
        }
        /**
         * Captured by the overlay callback below so bringToFront is called only when the open
         * state actually flips.
         */
        var isHeaderInFront = true
        adapter = HomeCarouselAdapter(activity, model, viewPager, titleLayout,
                this::onScrollPositionChanged,
                { item: TopicInfo -> createBoard(item) },
                { isOpen: Boolean ->
                    if (!isOpen && !isHeaderInFront) {
                        headerWrapper.bringToFront()
                        isHeaderInFront = true
                    } else if (isOpen && isHeaderInFront) {
                        viewPager.bringToFront()
                        isHeaderInFront = false
                    }
                }, this::showPageMenu)
        /**
         * Receives the saved page index and presenter bundle, or null when nothing was restored.
         */
        adapter.restoreState(savedSectionPresenterPair)

        viewPager.adapter = adapter
        /**
         * The gap between pages is filled with the theme's default background color.
         */
        val pageMargin = activity.resources.getDimensionPixelOffset(R.dimen.item_space)
        val pageMarginColor = CollectionUtil.resolveThemeColor(activity, R.attr.backgroundDefault)
        viewPager.pageMargin = pageMargin
        viewPager.setPageMarginDrawable(ColorDrawable(pageMarginColor))
        editHomeButton.setOnClickListener { v: View? -> onEditHomeClicked(v) }

        // post a runnable to load sections
        carouselView.post { loadSectionFor(model, savedSectionId) }
        /**
         * Every Changed event reloads sections, then scrolls to a newly added board and shows a
         * deferred tooltip.
         */
        SectionSync.eventBus.events().bindActivityCompose(activity)
                .subscribe { event: SectionSync.Event ->
                    if (event is SectionSync.Event.Changed) {
                        // sections have changed, reload them
                        reloadSections(completionCallback = {
                            scrollToPendingSection()
                            if (tooltipPending) {
                                updateTooltip()
                            }
                        })
                    }
                }
        // a section of home changed (a board's title and description): its page title follows
        User.EVENTS.observable.filter { it is SectionRequest }.bindActivityCompose(activity).observeOnMain().subscribe { reloadSections() }
        /**
         * lastAutoRefreshTime lives in the companion, so the 15-minute refresh interval is shared
         * by every controller in the process, and the refresh is skipped until the user is loaded.
         */
        val currentTime = SystemClock.elapsedRealtime()
        if (currentTime - lastAutoRefreshTime > TimeUnit.MINUTES.toMillis(15) && FlipboardManager.instance.user.isLoaded) {
            // 15 minutes have passed, reload all sections
            SectionSync.refresh()
            lastAutoRefreshTime = currentTime
        }
        /**
         * currentPage starts at 0 and skips repeated selections. The old presenter is deactivated,
         * and the new one is active only if the activity is at least RESUMED.
         */
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            private var currentPage = 0
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                if (currentPage == position) {
                    return
                }
                adapter.presenterAt(currentPage)?.setActive(false, false)
                // Resetting this lets the next back press close the newly selected page.
                closedPage = -1
                adapter.presenterAt(position)?.setActive(activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED), false)
                currentPage = position
                if (position == adapter.createBoardIndex()) {
                    adapter.createBoardPage()?.onPageSelected()
                }
                if (sectionsLoaded) {
                    if (position == adapter.createBoardIndex()) {
                        model.target = "create_board"
                        model.targetSectionId = null
                    } else {
                        model.target = "section"
                        var sectionId: String? = null
                        // Page 0 leaves the target section id null.
                        if (position != 0) {
                            sectionId = adapter.sectionAt(position)?.getRemoteId()
                        }
                        model.targetSectionId = sectionId
                    }
                }
                TorriLiaManager.showTopicAddedToHomeTip(activity, titleLayout.getCurrentSelected())
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        /**
         * Only overlay events from this activity count. Every Opened refreshes all pages, and if a
         * Closed came before it, the selected presenter is refreshed as well.
         */
        val overlayEvents = OverlayTracker.events()
                .filter { item: OverlayTracker.Event -> item.owner === activity }
                .doOnNext { event: OverlayTracker.Event ->
                    if (event is OverlayTracker.Event.Opened) {
                        adapter.refreshAll()
                        if (pendingEdit) {
                            adapter.presenterAt(adapter.selectedIndex())?.refresh()
                            pendingEdit = false
                        }
                    } else if (event is OverlayTracker.Event.Closed) {
                        pendingEdit = true
                    }
                }
        overlayEvents.bindActivityCompose(activity).subscribe()
    }

    /**
     * Records the board just added to home so the next Changed reload can scroll to it.
     */
    private fun sectionStateFor(section: Section, topic: TopicInfo) {
        pendingNewSection = NewlyAddedSection(section.getRemoteId(), topic.isTopic && topic.customizationType != "none")
    }

    private fun printError(e: Throwable) {
        e.printStackTrace()
    }

    /**
     * A "section" target scrolls to the model's section id. "create_board" selects that page at
     * once and reloads with no id, so reloadSections keeps it selected. Any other target uses the
     * saved id or else the cover stories section.
     */
    private fun loadSectionFor(model: HomeCarouselActivity.CarouselViewModel, savedSectionId: String?) {
        val targetSectionId: String? = when (model.target) {
            "section" -> {
                model.targetSectionId
            }
            "create_board" -> {
                viewPager.setCurrentItem(adapter.createBoardIndex(), false)
                null
            }
            else -> {
                savedSectionId ?: "auth/flipboard/coverstories"
            }
        }
        reloadSections(targetSectionId)
    }

    private fun handleTopicError(error: Throwable?) {
        logBoardCreate("topical_board", 0, "home_carousel")
    }

    companion object {
        /**
         * Two separate request codes keep a create-board result apart from the login started by
         * the account prompt.
         */
        private const val REQUEST_CODE_CREATE_BOARD: Int = 1338
        private const val REQUEST_CODE_CREATE_ACCOUNT: Int = 1337
        /**
         * Passed as the delay for the animated scroll to a new board.
         */
        private const val SCROLL_ANIM_DURATION = 1500
        /**
         * Overlay fraction at which the edit-home button reaches its lowest alpha and is hidden.
         */
        private const val MAX_HEADER_FADE = 0.8f
        private const val STATE_SECTION_ID = "saved_section_id" // the section id before leaving the carousel
        private const val STATE_SECTION_ID_TIMESTAMP = "saved_section_id_timestamp"
        private const val STATE_SECTION_PRESENTER = "section_presenter"
        private const val STATE_SECTION_PRESENTER_PAGE = "section_presenter_page"
        /**
         * Companion storage makes this refresh time outlive any one controller.
         */
        private var lastAutoRefreshTime: Long = 0
    }

    /**
     * Logs the anonymous-user account prompt as an alert event, once when it is displayed and once
     * when it is accepted.
     */
    private fun logPrompt(action: UsageEvent.EventAction) {
        UsageEvent.create(action, UsageEvent.EventCategory.alert)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.create_account)
                .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.anonymous_user)
                .submit()
    }
}
