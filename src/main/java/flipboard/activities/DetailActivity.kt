/*
 * Shows one feed item, either as a zoomable image or as a web page, or a bare URL from the intent
 * when no item is found. onCreate checks that it may start, resolves the item from the section or
 * from saved state, tracks the open, then lets showDetailContent pick the image or web view before
 * wiring the action bar, overflow menu and banner ad. The web view reports back through ViewTimer
 * callbacks and a progress listener, which update reader mode, the action bar and tracking.
 * Visible time adds up in viewTime across onResume/onPause pairs and is reported once per destroy
 * by recordItemViewed.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import detail.ImageDetailView
import detail.WebDetailView
import experiments.ExperimentFlags
import flipboard.consent.ConsentHelper
import flipboard.core.R
import flipboard.gui.ActionSheet
import flipboard.gui.FLWebView
import flipboard.gui.FeedbackToast
import flipboard.gui.bindView
import flipboard.gui.section.ActionBarTheme
import flipboard.gui.section.ActionContext
import flipboard.gui.section.Actions
import flipboard.gui.section.CoreActionType
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.FeedItemWrapper
import flipboard.gui.section.FlipTargets
import flipboard.gui.section.ItemActions
import flipboard.gui.section.LikeActions
import flipboard.gui.section.SectionEventBus
import flipboard.gui.section.SectionTasks
import flipboard.gui.section.SectionViewEvent
import flipboard.gui.section.ShareActions
import flipboard.history.ViewHistory
import flipboard.model.Ad
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.ConfigManager
import flipboard.service.AdLogger
import flipboard.service.FeedItemResolver
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.Section.AdHints
import flipboard.service.accountServiceName
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialActions
import flipboard.util.FlipLog
import flipboard.util.ImageSaver
import flipboard.util.ViewTimer
import flipboard.app.ErrorReporter
import helpers.ReaderModeHelper
import helpers.SaveImageHelper
import helpers.ViewCounter
import json.JsonUtil
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import prompts.PromptManager
import usage.ItemTracker
import util.CollectionUtil
import util.ScreenUtil

/**
 * Shows a single item, either as an image or in a web view, with actions to like,
 * comment, flip and share it. A plain URL passed in the intent can be shown as well.
 */
class DetailActivity : SectionBaseActivity() {
    // current state

    private var feedItem: FeedItem? = null

    /**
     * Written by the onTouchChanged web callback; nothing in this class reads it.
     */
    private var touchEnabled = false
    private var readerModeTapped: Boolean = false
    /**
     * Passed to trackItemViewed and cleared after the first report.
     */
    private var isFirstView = true
    /**
     * resumedAt is the elapsedRealtime at the last resume; viewTime is the sum, in milliseconds,
     * of each resumed span closed by onPause.
     */
    private var resumedAt: Long = 0
    private var viewTime: Long = 0

    /**
     * Set in onCreate from the nav-from extra, or "unknown", before any tracking call here reads
     * it.
     */
    private lateinit var navFrom: String

    /**
     * When true, the overflow menu leaves out mute and flag, and repeated overscrolls close the
     * web page.
     */
    private var openedFromBriefing = false
    /**
     * Set for image items so that finish() swaps in a fade-out exit animation.
     */
    private var useFadeOut = false

    /**
     * Read from the intent and passed on to every item tracking event.
     */
    private var itemPromoted = false

    // child views

    private var webDetailView: WebDetailView? = null
    /**
     * These views are bound lazily, so they may only be touched after setContentView in onCreate.
     */
    private val backButton: View by bindView(R.id.detail_action_back)
    private val sourceDomainTextView: TextView by bindView(R.id.detail_source_domain)
    private val readerViewButton: ImageView by bindView(R.id.detail_action_reader_mode)
    private val overflowButton: ImageView by bindView(R.id.detail_action_overflow)
    private val progressBar: ProgressBar by bindView(R.id.detail_loading_progress)

    /**
     * Shown only when setupBannerAdView finds an ad unit; hidden again if the ad fails to load.
     */
    private val adContainerView: ViewGroup by bindView(R.id.detail_ad_container)

    private val coreActionsBar: CoreActionsBar by bindView(R.id.detail_core_actions_bar)

    /**
     * Holds the last enableActions value from onPageFinished; it gates the save-image entry and is
     * reused when commentary changes.
     */
    private var actionsEnabled = true

    /**
     * Stays -1 when the intent carries no carousel position.
     */
    private var positionInCarousel = -1


    /**
     * Registered on the item in onCreate and removed in onDestroy; the refresh is posted to the
     * bar and reuses the stored actionsEnabled rather than assuming actions are on.
     */
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            coreActionsBar.post {
                updateCoreActions(feedItem, actionsEnabled)
            }
        }
    }

    private val progressListener = ProgressListener()

    /**
     * Builds the callbacks for WebDetailView, tying page events to the domain label, reader mode
     * button, action bar and usage tracking.
     */
    private fun createWebCallbacks(): ViewTimer.Callbacks {
        return object : ViewTimer.Callbacks {
            override fun onPageFinished(url: String, enableActions: Boolean) {
                sourceDomainTextView.text = url.toHttpUrlOrNull()?.host
                // Each finished page turns reader mode off until onTouchChanged turns it on again.
                setReaderModeEnabled(false)
                actionsEnabled = enableActions
                updateCoreActions(feedItem, enableActions)
            }

            override fun onTouchChanged(enabled: Boolean) {
                touchEnabled = enabled
                // The button is enabled only when touch is enabled and reader mode is globally on;
                // otherwise it is greyed out.
                setReaderModeEnabled(enabled && ReaderModeHelper.isEnabled())
                ReaderModeHelper.showHint(this@DetailActivity, readerViewButton)
            }

            /**
             * A link tap inside the page logs a link_webenter event and records the item in view
             * history.
             */
            override fun onLinkClicked() {
                feedItem?.also { item ->
                    ItemTracker.createItemEvent(item, section, navFrom, null, positionInCarousel, itemPromoted).run {
                        event_category = UsageEvent.EventCategory.general
                        event_action = UsageEvent.EventAction.link_webenter
                        submit()
                    }
                    ViewHistory.addItem(item)
                }
            }

            /**
             * Leaving a page logs link_webview with the time spent reported by the timer and
             * records the item in view history.
             */
            override fun onPageLeft(timeSpentMs: Long) {
                feedItem?.also { item ->
                    ItemTracker.createItemEvent(item, section, navFrom, null, positionInCarousel, itemPromoted).run {
                        event_category = UsageEvent.EventCategory.general
                        event_action = UsageEvent.EventAction.link_webview
                        set(UsageEvent.CommonEventData.time_spent, timeSpentMs)
                        submit()
                    }
                    ViewHistory.addItem(item)
                }
            }
        }
    }

    /**
     * Exposes at most one item: the resolved one, or an empty result when none was found.
     */
    override fun getItems(): List<FeedItem>? {
        return feedItem?.let { listOf(it) }
    }

    override fun getScreenName(): String {
        return "item"
    }

    /**
     * Swipe-back is allowed only when the page sits at its left edge or more than one finger is
     * down; with one finger and scrollX of 40 it is turned off so horizontal page scrolling wins.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        webDetailView?.also {
            val webView = it.webView
            swipeBackEnabled = webView == null || webView.scrollX == 0 || event.pointerCount > 1
        }

        // An IllegalArgumentException from dispatch is logged and the event counts as unhandled
        // rather than crashing.
        return try {
            super.dispatchTouchEvent(event)
        } catch (e: IllegalArgumentException) {
            LOG.logException(e)
            false
        }
    }

    /**
     * Before closing, posts the section's active time: activeTime plus the time since resumeTime
     * if it is set, e.g. 5000 plus a resume 2000 ms ago gives 7000.
     */
    override fun finish() {
        section?.also { section ->
            var l = activeTime
            if (resumeTime > 0) {
                l += System.currentTimeMillis() - resumeTime
            }
            SectionEventBus.bus.post(SectionViewEvent(section.sectionId, l))
        }
        // Result code 3 with an empty intent is set before super.finish so the caller receives it.
        setResult(3, Intent())
        super.finish()
        // The transition override must follow super.finish to replace the default exit animation.
        if (useFadeOut) {
            overridePendingTransition(0, R.anim.fade_out)
        }
    }

    /**
     * Back is handled in order: web view history first, then the topmost back-stack fragment, then
     * the default finish.
     */
    override fun onBackPressed() {
        webDetailView?.also {
            if (it.handleBackPressed()) {
                return
            }
        }

        // close the topmost back stack fragment before the activity itself
        if (supportFragmentManager.backStackEntryCount > 0) {
            // If no fragment is found for the top entry, control falls through to the default back
            // behavior.
            val entry = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
            supportFragmentManager.findFragmentById(entry.id)?.also { fragment ->
                supportFragmentManager.beginTransaction().remove(fragment).commit()
                supportFragmentManager.popBackStack()
                return
            }
        }

        // default back press behavior
        super.onBackPressed()
    }

    /**
     * Fullscreen flags are applied again after rotation or other configuration changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyFullscreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base class may already have decided to finish; nothing here should run then.
        if (isFinishing) {
            return
        }

        // don't restore a saved state that is too old
        if (savedInstanceState != null) {
            // A missing timestamp reads as 0, which skips the age check; with a limit of 3600000
            // ms, state saved 2 hours ago makes the activity close.
            val stateTime = savedInstanceState.getLong("state_saved_timestamp")
            if (stateTime > 0 && (System.currentTimeMillis() - stateTime) > ConfigManager.getConfig().itemStateRestoreMaximumAgeIntervalMillis) {
                LOG.d { "exiting, past max restore time" }
                finish()
                return
            }
        }

        // without a section and without further extras there is nothing to show
        val extras = intent.extras
        // With no section, at least two extras are needed to go on; a single extra or none closes
        // the activity.
        if (section == null && (extras == null || extras.size() <= 1)) {
            LOG.d { "exiting, no section present" }
            finish()
            return
        }

        // Prevent people getting to this page if no network is present
        if (!FlipboardManager.instance.refreshPolicy.isRefreshOn) {
            FeedbackToast.showFailureToast(this, getString(R.string.network_not_available))
            finish()
            return
        }

        setBottomSheetEnabled(true)
        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing)
        itemPromoted = intent.getBooleanExtra("extra_item_promoted", false)
        positionInCarousel = intent.getIntExtra("position_in_round_up_item_carousel", -1)
        val openedFromWidget = intent.getBooleanExtra("extra_opened_from_widget", false)
        // Opening from a widget clears launchedByFlipboard, which also enables the widget click
        // tracking below.
        launchedByFlipboard = launchedByFlipboard && !openedFromWidget

        // Resolve section and section item
        val currentItemId = intent.getStringExtra("extra_current_item")
        // The section item is tried first and run through FeedItemResolver; failing that, the item
        // saved as JSON is parsed and added back to the section. With no section, feedItem stays
        // null.
        section?.also {
            feedItem = (it.findItemById(currentItemId)?.let { item ->
                FeedItemResolver.resolve(item)
            } ?: savedInstanceState?.getString("state_item_json")?.let { json ->
                // Item did not exist in section, restore from state on instance
                JsonUtil.fromJson(json, FeedItem::class.java)?.also { item ->
                    // add the restored item back to the section
                    it.addItems(listOf(item))
                }
            })
            if (!launchedByFlipboard && openedFromWidget) {
                // track the click on the item opened from the widget
                ItemTracker.trackWidgetClick(intent, it.sectionId, currentItemId, feedItem)
            }
        }

        navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        // fall back to a synthetic item when none could be resolved
        val item = feedItem ?: FeedItem("synthetic-client-unknown-item-type").also {
            it.id = currentItemId
            val adId = intent.getIntExtra("extra_referring_ad_id", 0)
            if (adId > 0) {
                val ad = Ad()
                ad.ad_id = adId
                ad.ad_type = intent.getStringExtra("extra_referring_ad_type")
                it.adHolder = AdLogger.AdHolder(ad)
            }
        }
        // Uses the synthetic item too, but updateSectionItem only acts on items that can be read
        // and are unread.
        updateSectionItem(item, section)
        ItemTracker.trackItemOpen(
            item,
            section,
            navFrom,
            null,
            ScreenUtil.getOrientation(this),
            positionInCarousel,
            itemPromoted
        )
        ViewHistory.addItem(item)

        // The hide-on-scroll experiment picks an alternate layout; both must contain every view
        // bound above.
        setContentView(View.inflate(this, if (ExperimentFlags.hideOnScroll.isEnabled()) {
            R.layout.detail_container_hide_on_scroll
        } else {
            R.layout.detail_container
        }, null))

        // Passes feedItem, not the synthetic item, so with no real item only the URL extra can
        // fill the screen; null means neither exists.
        showDetailContent(feedItem, intent.getStringExtra("detail_open_url"))
            ?: run {
                LOG.d { "exiting, can't find a fitting detailview" }
                val e = IllegalStateException("can't find a fitting detailview")
                ErrorReporter.report(e, "section is $section, item id is $currentItemId, extras: $extras")

                // when launched from a widget, start a fresh LaunchActivity so the user
                // lands somewhere with content
                if (openedFromWidget) {
                    // A widget launch that cannot show content opens a new launch task instead of
                    // leaving the user with nothing.
                    val intent = LaunchActivity.createIntent(this@DetailActivity, navFrom)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }

                finish()
                return
            }

        backButton.setOnClickListener { onBackPressed() }

        // initialize reader mode to off
        setReaderModeEnabled(false)
        // The tap is remembered so recordItemViewed can report that reader mode was used.
        readerViewButton.setOnClickListener(View.OnClickListener {
            readerModeTapped = true
            webDetailView?.enterReaderMode()
            feedItem?.also { item ->
                ItemTracker.createItemEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section, item, item.service).run {
                    set(UsageEvent.CommonEventData.nav_from, "detail")
                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode)
                    submit()
                }
            }
        })
        overflowButton.setOnClickListener(View.OnClickListener { showOverflowMenu(it) })

        // The bar theme follows the item's account service, or "flipboard" when there is no item.
        coreActionsBar.coreActionStates.setTheme(ActionBarTheme.forService(feedItem?.accountServiceName() ?: "flipboard"))
        coreActionsBar.setCenterAllActions(FlipboardManager.instance.isTablet)
        coreActionsBar.setBackgroundAlwaysDark(true)
        // actionTaken tells, for toggle actions, whether the action is being turned on or off.
        coreActionsBar.setOnCoreActionClick { type, actionTaken ->
            val context = ActionContext(activity = this, section = section, usageSourceNavFrom = "detail")
            when (type) {
                CoreActionType.SHARE -> {
                    // The item is shared only if it is an image or the web view still shows its
                    // webUrl; after navigating elsewhere a new item with the current URL is shared
                    // instead.
                    val item = feedItem?.takeIf { it.isImage || webDetailView?.url == it.webUrl }
                            ?: FeedItem().also { it.sourceURL = webDetailView?.url }
                    Actions.share(context, ShareActions.Args(item))
                }

                CoreActionType.EXTERNAL_REPOST -> feedItem?.also { repost ->
                    Actions.openFlipCompose(context, FlipTargets.ItemTarget(repost, repost.service, repost.topicName))
                }

                CoreActionType.MASTODON_BOOST -> feedItem?.also { boost ->
                    Actions.boost(context, FeedItemWrapper(boost))
                }

                CoreActionType.COMMENT -> feedItem?.also { commented ->
                    Actions.showComments(context, ItemActions.ItemActionArgs(commented))
                }

                // Flip has three outcomes: flip the item directly when the action was taken,
                // compose with the item when it matches the page, or compose with the current URL;
                // with neither, nothing happens.
                CoreActionType.FLIP -> {
                    val item = feedItem
                    val url = webDetailView?.url
                    if (actionTaken && item != null) {
                        Actions.flipItem(context, ItemActions.ItemActionArgs(item))
                    } else if (item != null && (item.isImage || url == item.webUrl)) {
                        Actions.openFlipCompose(context, FlipTargets.ItemTarget(item, topicName = item.topicName))
                    } else if (url != null) {
                        ItemTracker.createFlipUrlEvent(section?.getRemoteId(), "detail").submit()
                        Actions.openFlipCompose(context, FlipTargets.UrlTarget(url))
                    }
                }

                // Turning like on calls like; turning it off calls unlike, which also gets the
                // content view.
                CoreActionType.LIKE -> feedItem?.also { liked ->
                    if (actionTaken) {
                        Actions.like(context, ItemActions.ItemActionArgs(liked))
                    } else {
                        Actions.unlike(context, LikeActions.UnlikeActionArgs(liked, contentView))
                    }
                }

                else -> { /* no-op */
                }
            }
        }
        // Returns what showCommentary returns, or false when there is no item.
        coreActionsBar.setOnCoreActionCountClick { type ->
            feedItem?.let { Actions.showCommentary(ActionContext(activity = this, section = section, usageSourceNavFrom = "detail"), ItemActions.ItemActionArgs(it), type) } ?: false
        }
        // Starts with actions enabled; onPageFinished may turn them off later for web pages.
        updateCoreActions(feedItem, true)
        feedItem?.also { item ->
            item.addObserver(commentaryObserver)
            // The result is not used here and errors go to the empty handler.
            FlipboardManager.instance.flapClient.fetchCommentary(item).subscribe({}, {})
            val socialDisabled = FlipboardManager.instance.user.isSocialDisabled()
            // The comments sheet opens on arrival only when the extra asks for it and social
            // features are not turned off for the user.
            if (!socialDisabled && intent.getBooleanExtra("extra_open_social_card", false)) {
                Actions.showComments(
                    ActionContext(activity = this, section = section, usageSourceNavFrom = navFrom),
                    ItemActions.ItemActionArgs(item)
                )
            }
        }

        setupBannerAdView(section, feedItem)

        ViewCounter.check()
        PromptManager.maybeShowPrompt(this)
    }

    /**
     * Adds a banner only when the section's ad hints hold an ad unit id and ads are enabled;
     * otherwise the container is hidden.
     */
    private fun setupBannerAdView(section: Section?, feedItem: FeedItem?) {
        val adHints: AdHints? = section?.meta?.adHints
        val gamAdUnit: AdUnit? = adHints?.gamAdUnit
        val gamAdUnitId: String? = gamAdUnit?.unit_id
        if (gamAdUnitId != null && AdManager2.isAdEnabled()) {
            LOG.d { "[setupBannerAdView] unit ID: $gamAdUnitId" }
            adContainerView.visibility = View.VISIBLE
            val adManagerAdView = AdManagerAdView(this)
            adContainerView.addView(adManagerAdView);
            lifecycleScope.launch {
                // The failure listener and ad unit are set before loadBannerAd, so a failed load
                // hides the container.
                adManagerAdView.adListener = object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        adContainerView.visibility = View.GONE
                    }
                }
                adManagerAdView.adUnitId = gamAdUnitId
                adManagerAdView.setAdSizes(AdSize.BANNER)
                AdManager2.loadBannerAd(adManagerAdView, this@DetailActivity, section, feedItem)
            }
        } else {
            adContainerView.visibility = View.GONE
        }
    }

    /**
     * Stops observing, reports the view, then loads a blank page so the web view stops loading and
     * rendering its content.
     */
    override fun onDestroy() {
        feedItem?.also { item ->
            item.removeObserver(commentaryObserver)
        }

        super.onDestroy()
        // onPause has already run by now, so viewTime includes the last visible span.
        recordItemViewed(feedItem)

        webDetailView?.also {
            it.webView?.loadUrl("about:blank")
        }
    }

    override fun onPause() {
        super.onPause()
        // E.g. resumed at 10000 ms and paused at 25000 ms adds 15000 ms.
        viewTime += SystemClock.elapsedRealtime() - resumedAt
        webDetailView?.also {
            it.timer?.pause()
        }
        val config = ConfigManager.getConfig()
        // For debug users only, a breadcrumb on offline state and a non-fatal report are sent on
        // every pause.
        if (config.debugUsers.contains(FlipboardManager.instance.user.uid)) {
            if (!FlipboardManager.instance.refreshPolicy.isRefreshOn) {
                FirebaseCrashlytics.getInstance().log("Detail Activity - Device is offline")
            }
            val exception = RuntimeException("Pausing Detail Activity")
            ErrorReporter.report(exception, "Check the breadcrumbs")
        }
    }

    override fun onResume() {
        super.onResume()
        // Starts the next visible span that onPause will add to viewTime.
        resumedAt = SystemClock.elapsedRealtime()
        webDetailView?.also {
            it.timer?.resume()
        }
        // Posted so the privacy manager is shown once the content view has been attached and laid
        // out.
        contentView.post{
            ConsentHelper.showPrivacyManager(this);
        }
    }

    /**
     * The item JSON and timestamp stored here are what onCreate restores and checks against the
     * maximum restore age.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        feedItem?.also { item ->
            outState.putString("state_item_json", JsonUtil.toJson(item))
        }
        outState.putLong("state_saved_timestamp", System.currentTimeMillis())
    }

    /**
     * Image items hide the button completely; for others it stays visible, and the tint shows its
     * state: white_75 when enabled, white_30 when not.
     */
    private fun setReaderModeEnabled(enabled: Boolean) {
        if (feedItem?.isImage == true) {
            readerViewButton.visibility = View.GONE
        } else {
            readerViewButton.visibility = View.VISIBLE
            readerViewButton.isEnabled = enabled
            readerViewButton.setImageResource(R.drawable.ic_blnc_reader)
            readerViewButton.imageTintList = ColorStateList.valueOf(if (enabled) CollectionUtil.resolveColor(this, R.color.white_75) else CollectionUtil.resolveColor(this, R.color.white_30))
        }
    }

    /**
     * Only an item that can be read and is not yet read triggers markRead, first for the item and
     * then with a null item.
     */
    private fun updateSectionItem(item: FeedItem?, section: Section?) {
        item?.also {
            if (it.canRead && !it.isRead) {
                FlipboardManager.instance.markRead(section, it)
                FlipboardManager.instance.markRead(section, null)
            }
        }
    }

    /**
     * Counts show as 0 while actions are disabled and stay unchanged when the item has no
     * commentary; like and share are hidden in magazines; share and flip stay enabled when there
     * is no item.
     */
    private fun updateCoreActions(item: FeedItem?, enabled: Boolean) {
        coreActionsBar.coreActionStates.also { states ->
            val isMagazine = section?.isMagazine == true
            item?.commentary?.also { commentary ->
                states.like.setCount(if (enabled) commentary.likeCount(isMagazine) else 0)
                states.comment.setCount(if (enabled) commentary.commentCount() else 0)
                states.share.setCount(if (enabled) commentary.shareCount(isMagazine) else 0)
            }
            states.like.setActive(enabled && item?.isLiked ?: false)
            // Elvis binds tighter than &&, so this is enabled, likeable (false when no item), and
            // likes not disabled for the user, all required.
            states.like.setEnabled(enabled && item?.isLikeable ?: false && !FlipboardManager.instance.user.isLikeDisabled())
            states.like.setVisible(!isMagazine)
            states.comment.setEnabled(enabled)
            states.share.setEnabled(item == null || item.canShareLink)
            states.share.setVisible(!isMagazine)
            states.flip.setEnabled(item == null || item.canShareUrl())
        }
    }

    /**
     * Animates the bar toward each new progress value; a single reset listener empties the bar
     * once it reaches 100.
     */
    private inner class ProgressListener : WebDetailView.ProgressListener {
        private val resetListener = ProgressResetListener()

        override fun onProgressReset() {
            progressBar.progress = 0
        }

        override fun onProgressUpdate(progress: Int) {
            // Each update runs a 100 ms decelerating animation from the current progress to the
            // new value.
            ObjectAnimator.ofInt(progressBar, "progress", progress).run {
                duration = 100
                interpolator = DecelerateInterpolator()
                addListener(resetListener)
                start()
            }
        }

        private inner class ProgressResetListener : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Only a finished load (100) resets the bar, so intermediate animations leave it
                // filled.
                if (progressBar.progress == 100)
                    progressBar.progress = 0
            }
        }
    }

    /**
     * Returns null only when there is neither item nor URL; image items get an ImageDetailView,
     * everything else goes to the web container.
     */
    private fun showDetailContent(itemToLoad: FeedItem?, urlToLoad: String?): View? =
        if (itemToLoad == null && urlToLoad == null) {
            null
        } else if (itemToLoad?.isImage == true) {
            // Images turn off swipe-back and use a fade-out exit; a single tap closes the
            // activity.
            swipeBackEnabled = false
            useFadeOut = true
            ImageDetailView(this, section, itemToLoad).apply {
                setOnSingleTapListener { finish() }
                this@DetailActivity.findViewById<ViewGroup>(R.id.detail_content_container_image).run {
                    addView(this@apply)
                    visibility = View.VISIBLE
                }
            }.also {
                // The ad area is black behind images and dark surface colored behind web pages.
                adContainerView.setBackgroundResource(R.color.true_black)
            }
        } else {
            // use the WebView that already is available in the xml
            findViewById<View>(R.id.detail_content_container_web).also { view ->
                view.visibility = View.VISIBLE
                // The web container in the layout is itself the FLWebView.
                val flWebView = view as FLWebView
                // construct the webDetailView
                val webDetailView = if (urlToLoad == null) {
                    // itemToLoad cannot be null here because the first branch returns when both
                    // arguments are null; a URL, when given, takes precedence over the item.
                    WebDetailView(this, flWebView, itemToLoad!!, createWebCallbacks())
                } else {
                    WebDetailView(this, flWebView, createWebCallbacks()).also {
                        it.loadUrl(urlToLoad)
                    }
                }
                this.webDetailView = webDetailView
                adContainerView.setBackgroundResource(R.color.dark_mode_surface)
                progressBar.visibility = View.VISIBLE
                this.webDetailView?.also {
                    it.setProgressListener(progressListener)
                }

                // Only when opened from a briefing, five clamped vertical scroll events in a row
                // close the page; any unclamped scroll resets the count.
                if (openedFromBriefing) {
                    this.webDetailView?.also { detailView ->
                        detailView.webView?.also { flWebView ->
                            // leave after repeated overscrolls at the top or bottom
                            flWebView.scrollListener = object : FLWebView.ScrollListener {
                                private var count = 0

                                override fun onScroll(x: Int, y: Int, clampedX: Boolean, clampedY: Boolean) {
                                    if (clampedY) {
                                        if (++count >= 5) {
                                            finish()
                                            // y == 0 means the overscroll happened at the top, so
                                            // the page slides down and out; otherwise it slides
                                            // up.
                                            if (y == 0) {
                                                overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom)
                                            } else {
                                                overridePendingTransition(R.anim.stay, R.anim.slide_out_to_top)
                                            }
                                        }
                                    } else {
                                        count = 0
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    /**
     * Builds the overflow sheet from what applies: view on web, save image, show less and flag,
     * the last two left out for briefing opens.
     */
    private fun showOverflowMenu(button: View) {
        val sheet = ActionSheet(this)
        val item = feedItem
        // The web view's current URL wins over the item's source URL; with neither, the
        // view-on-web entry is left out.
        val url = webDetailView?.url ?: item?.sourceURL

        if (!url.isNullOrBlank()) {
            sheet.addItem(R.string.view_on_web_popover) {
                SocialActions.openUriExternally(this@DetailActivity, Uri.parse(url))
                // tracking
                item?.also { trackedItem ->
                    ItemTracker.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, trackedItem, trackedItem.service).run {
                        set(UsageEvent.CommonEventData.nav_from, "detail")
                        submit()
                    }
                }
            }
        }

        item?.also { feedItem ->
            if (actionsEnabled && SaveImageHelper.canSave(feedItem)) {
                sheet.addItem(R.string.save_image_to_device) {
                    ImageSaver.saveImage(this@DetailActivity, feedItem, section)
                }
            }

            // Show less needs a mutable item, or, in a magazine section, the show-less feature
            // enabled.
            if (!openedFromBriefing && (feedItem.canMute ||
                FlipboardManager.instance.isShowLessEnabled() && section?.isMagazine == true)) {
                sheet.addItem(R.string.show_less_like_this) {
                    val muteOptions = SectionTasks.buildMuteOptions(this, feedItem, section, "detail")
                    SectionTasks.showMuteDialog(this, feedItem, section, muteOptions, "detail")
                }
            }
            if (!openedFromBriefing) {
                sheet.addItem(R.string.flag_inappropriate) {
                    SectionTasks.flagItem(this@DetailActivity, feedItem, section, "detail")
                }
            }
        }

        sheet.show()
    }

    /**
     * Time spent is viewTime minus the timer's excluded time; e.g. 90000 ms viewed with 30000 ms
     * excluded reports 60000 ms.
     */
    private fun recordItemViewed(item: FeedItem?) {
        item?.also {
            val excludedTime = webDetailView?.timer?.excludedTime() ?: 0L
            var timeSpent = viewTime - excludedTime
            // discard time spent values above 12 hours or below zero
            if (timeSpent > 43200000L || timeSpent < 0) {
                ErrorReporter.report(IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"), "time_spent=$timeSpent")
                timeSpent = 0
            }

            ItemTracker.trackItemViewed(
                item,
                section,
                isFirstView,
                1,
                0,
                timeSpent,
                navFrom,
                null,
                readerModeTapped,
                positionInCarousel,
                itemPromoted,
            )
            // Later calls report as non-first views and start counting from zero at the current
            // moment, so time is never reported twice.
            isFirstView = false
            // reset timer
            viewTime = 0
            resumedAt = SystemClock.elapsedRealtime()
        }

    }


    companion object {
        /**
         * Logger used for the exit reasons and ad setup messages above.
         */
        private val LOG = FlipLog.create("detail-tab")
    }
}
