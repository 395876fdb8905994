/*
 * Plays one feed video and lists more videos below it, switching between a watch layout and a
 * fullscreen layout as orientation and the fullscreen request change. An Intent flows through
 * readIntent, which resolves the sections, feed item, title and seek state, and then into
 * loadVideo. loadVideo loads the URL into VideoComponent and either asks AdManager for a preroll
 * or settles it at once. applyPrerollInfo then starts playback if the activity is resumed. The
 * control view's listener moves to the previous or next video by launching it, and forces an
 * orientation while setting portraitLocked or landscapeLocked. The orientation listener clears
 * those locks as the device is turned. Progress, play time and time spent go to ItemTracker, and
 * finish hands the playback state back as the activity result.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.TvPlayerControlView
import flipboard.gui.VideoComponent
import flipboard.gui.bindView
import flipboard.gui.section.SectionEventBus
import flipboard.gui.section.SectionViewEvent
import flipboard.history.ViewHistory
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FeedItemResolver
import flipboard.service.FlipboardManager
import flipboard.service.PrerollInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import kotlin.math.abs
import torrilia.FullscreenVideoLauncher
import rxutil.LoggingSingleObserver
import usage.ItemTracker
import util.CollectionUtil
import util.ScreenUtil

class TvVideoActivity : FlipboardActivity() {

    private val log = FlipLog.create("tv_video_activity")

    /**
     * Every view property below reads through its bindView delegate on each access, and is only
     * used after setContentView in onCreate.
     */
    private val loadingViewDelegate = bindView<FLBusyView>(R.id.tv_video_loading)

    private val loadingView: FLBusyView
        get() = loadingViewDelegate.getValue(this, ::loadingView)

    private val playerViewDelegate = bindView<PlayerView>(R.id.tv_video_playerView)

    private val playerView: PlayerView
        get() = playerViewDelegate.getValue(this, ::playerView)

    private val playerControlViewDelegate = bindView<TvPlayerControlView>(R.id.tv_video_player_control_view)

    private val playerControlView: TvPlayerControlView
        get() = playerControlViewDelegate.getValue(this, ::playerControlView)

    private val titleViewFullscreenDelegate = bindView<TextView>(R.id.tv_video_fullscreen_title)

    private val titleViewFullscreen: TextView
        get() = titleViewFullscreenDelegate.getValue(this, ::titleViewFullscreen)

    private val backButtonDelegate = bindView<View>(R.id.tv_video_back_button)

    private val backButton: View
        get() = backButtonDelegate.getValue(this, ::backButton)

    private val backTitleGroupDelegate = bindView<Group>(R.id.tv_video_back_title_group)

    private val backTitleGroup: Group
        get() = backTitleGroupDelegate.getValue(this, ::backTitleGroup)

    private val feedContainerDelegate = bindView<ViewGroup>(R.id.tv_video_feed_container)

    private val feedContainer: ViewGroup
        get() = feedContainerDelegate.getValue(this, ::feedContainer)

    /**
     * Set in onCreate, pointed at the new item in onNewIntent and unbound in onDestroy.
     */
    private var moreVideosList: MoreVideosList? = null

    /**
     * Filled by readIntent, which must run before loadVideo reads it.
     */
    private lateinit var videoUrl: String

    private var mimeType: String? = null

    private var originSection: Section? = null

    private var moreVideosSection: Section? = null

    /**
     * moreVideosSection when it resolved, otherwise originSection; previous and next navigation
     * use only this section.
     */
    private var videoSection: Section? = null

    private var feedItem: FeedItem? = null

    /**
     * Falls back to "unknown" when the intent carries no nav-from extra.
     */
    private lateinit var navFrom: String

    private var startMethod: String? = null

    private lateinit var videoComponent: VideoComponent

    /**
     * The last percent seen by onProgress; a value of exactly 100f is what finish reports as
     * playback completed.
     */
    private var progressPercent: Float = 0f

    /**
     * Handed to ItemTracker on every new percent and returned in the result; readIntent may swap
     * in the array an ad brought along. In onPlayTime, marks [true, true, false, false, false]
     * give lastIndexOf(true) = 1.
     */
    private var seenProgressMarks = BooleanArray(5)

    /**
     * Becomes true when progress reaches 100 and false again on entering fullscreen or a new
     * intent; while true, the controls see the full duration as the current position.
     */
    private var playbackStarted = false

    /**
     * Set only when the user moves to the next or previous video, and passed on to
     * reportVideoPlayed.
     */
    private var videoStarted = false

    /**
     * Set when this code forces portrait; the orientation listener clears it once the device is
     * held near 90 or 270 degrees, instead of handing rotation back to the user.
     */
    private var portraitLocked = false

    /**
     * The landscape counterpart of portraitLocked, cleared once the device is held near 0, 180 or
     * 360 degrees.
     */
    private var landscapeLocked = false

    /**
     * Raised by onToggleFullscreen, dropped by onPlaybackPaused and by every orientation change.
     */
    private var fullscreenFlag = false

    /**
     * True from a preroll request until applyPrerollInfo runs; while it is set, onResume does not
     * start playback.
     */
    private var prerollPending = false

    /**
     * Starts at 0, so the first configuration whose orientation differs from 0 triggers a
     * relayout.
     */
    private var lastOrientation = 0

    private var orientationListener: OrientationEventListener? = null

    /**
     * Landscape always uses the fullscreen layout. Portrait uses it only when fullscreenFlag is
     * set and aspectRatio() lies strictly between 0 and 1. For example, 0.5625 with the flag set
     * gives fullscreen, while 1.78 never does.
     */
    private val isFullscreenLayout: Boolean
        get() = !isPortrait || (isPartiallyPlayedNow && fullscreenFlag)

    /**
     * Compares the ScreenUtil value against 9 and 1 only; any other value counts as not portrait.
     */
    private val isPortrait: Boolean
        get() {
            val orientation = ScreenUtil.getScreenOrientation(this)
            return orientation == 9 || orientation == 1
        }

    private val isPartiallyPlayedNow: Boolean
        get() = videoComponent.aspectRatio() > 0f && videoComponent.aspectRatio() < 1f

    /**
     * TvPlayerControlView queries this listener for navigation state and position, and reports
     * user actions to it.
     */
    private val singleVideoControlListener: TvPlayerControlView.Listener =
        object : TvPlayerControlView.Listener {
            // Returns the item after the current one in videoSection, not the current item, and
            // null if either the item or the section is missing.
            override fun getVideoItem(): FeedItem? {
                val feedItem = feedItem?: return null
                val videoSection = videoSection?: return null
                return videoSection.getNextItem(feedItem, "video")
            }

            // Three cases apply. With aspectRatio below 1 in portrait, only the layout changes.
            // With aspectRatio below 1 in landscape, portrait is forced, and
            // onConfigurationChanged then lays out fullscreen while the flag is still set.
            // Otherwise landscape is forced, with landscapeLocked keeping the listener from
            // undoing it at once.
            override fun onToggleFullscreen() {
                fullscreenFlag = true
                if (isPartiallyPlayedNow) {
                    if (isPortrait) {
                        updateLayout()
                    } else {
                        portraitLocked = true
                        landscapeLocked = false
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    }
                } else {
                    portraitLocked = false
                    landscapeLocked = true
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            }

            override val isFullscreen: Boolean
                get() = isFullscreenLayout

            // Needs videoSection as well as the item, so a video with no section reports false.
            override val isVideoItem: Boolean
                get() {
                    val feedItem = feedItem?: return false
                    videoSection?: return false
                    return feedItem.isVideo
                }

            override val hasPreviousVideo: Boolean
                get() {
                    val feedItem = feedItem?: return false
                    val videoSection = videoSection?: return false
                    // Looks backward, while hasNextVideo and getVideoItem look forward. Each is
                    // true only when such an item exists and has a video URL.
                    val videoItem = videoSection.getPreviousItem(feedItem, "video")
                    return videoItem?.videoUrl != null
                }

            override val hasNextVideo: Boolean
                get() {
                    val feedItem = feedItem?: return false
                    val videoSection = videoSection?: return false
                    val videoItem = videoSection.getNextItem(feedItem, "video")
                    return videoItem?.videoUrl != null
                }

            // Does nothing without a next item; otherwise launches it with this activity's
            // sections and the control's start method name.
            override fun onNextVideo(method: UsageEvent.PlaybackStartMethodData) {
                val feedItem = feedItem?: return
                val videoSection = videoSection?: return
                videoStarted = true
                val videoItem = videoSection.getNextItem(feedItem, "video")
                if (videoItem != null) {
                    FullscreenVideoLauncher.launch(this@TvVideoActivity, originSection?.sectionId, moreVideosSection?.sectionId,
                            videoItem.idString, videoItem, videoItem.videoUrl, "media_player", true, true, method.name)
                }
            }

            // Same as onNextVideo, but launches the previous video item instead of the next.
            override fun onPreviousVideo(method: UsageEvent.PlaybackStartMethodData) {
                val feedItem = feedItem?: return
                val videoSection = videoSection?: return

                videoStarted = true
                val videoItem = videoSection.getPreviousItem(feedItem, "video")
                if (videoItem != null) {
                    FullscreenVideoLauncher.launch(this@TvVideoActivity, originSection?.sectionId, moreVideosSection?.sectionId,
                            videoItem.idString, videoItem, videoItem.videoUrl, "media_player", true, true, method.name)
                }
            }

            // Drops the fullscreen request. In portrait, the layout is redone only when the
            // portrait-fullscreen case could have applied; in landscape, portrait is forced with
            // portraitLocked set.
            override fun onPlaybackPaused() {
                fullscreenFlag = false
                if (isPortrait) {
                    if (isPartiallyPlayedNow) {
                        updateLayout()
                    }
                } else {
                    portraitLocked = true
                    landscapeLocked = false
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            }

            // After completion, the duration is returned so the controls show the end instead of
            // the player's position.
            override val currentPosition: Long
                get() {
                    return if (playbackStarted) videoComponent.duration() else videoComponent.currentPosition()
                }

            override val duration: Long
                get() {
                    return videoComponent.duration()
                }
        }

    private val videoListener: VideoComponent.Listener = object : VideoComponent.Listener {
        // Ad events are only forwarded to AdManager; onAdsDone does nothing.
        override fun onAdEvent(event: AdEvent, isLive: Boolean) {
            AdManager.onAdEvent(event, isLive)
        }

        override fun onAdsDone() {}

        // The screen stays on only while the component reports fullscreen; entering it also resets
        // playbackStarted and schedules the controls to hide.
        override fun onFullscreenChanged(fullscreen: Boolean) {
            if (fullscreen) {
                playbackStarted = false
                playerControlView.scheduleHide()
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        // Acts only when the percent changed, so a repeated value is neither re-reported nor able
        // to show the controls twice.
        override fun onProgress(percent: Float, videoDuration: Long) {
            if (progressPercent != percent) {
                progressPercent = percent

                if (percent == 100f) {
                    playbackStarted = true
                    playerControlView.show()
                }

                feedItem?.let { item ->
                    ItemTracker.reportVideoProgress(item, originSection, percent.toInt(),
                            seenProgressMarks, navFrom)
                }
            }
        }

        // Reports the total play time along with the furthest progress mark index, or -1 if none
        // is set, and the current playing and muted state.
        override fun onPlayTime(total: Long, duration: Int) {
            log.debug("Video total play time $total ms")

            feedItem?.let { item ->
                val marks = seenProgressMarks
                ItemTracker.reportVideoPlayed(item, originSection, total, marks.lastIndexOf(true),
                        duration, startMethod, videoStarted, videoComponent.isPlaying, navFrom,
                        videoComponent.isMuted)
            }
        }
    }

    /**
     * Applies the constraints from one of two layout resources to tv_video_main. The group that
     * the show/hide callback toggles includes the title only in the fullscreen case, so the watch
     * layout shows just the back button with the controls.
     */
    private fun updateLayout() {
        val mainLayout = findViewById<View>(R.id.tv_video_main) as ConstraintLayout
        if (isFullscreenLayout) {
            val constraintSet = ConstraintSet()
            constraintSet.clone(this, R.layout.tv_video_fullscreen_constraint_set)
            constraintSet.applyTo(mainLayout)
            backTitleGroup.referencedIds = intArrayOf(R.id.tv_video_fullscreen_title, R.id.tv_video_back_button)
        } else {
            val constraintSet = ConstraintSet()
            constraintSet.clone(this, R.layout.tv_video_watch_view)
            constraintSet.applyTo(mainLayout)
            backTitleGroup.referencedIds = intArrayOf(R.id.tv_video_back_button)
        }
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    /**
     * Toggles the controls on ACTION_DOWN only, and returns true for every event so the player
     * view consumes all touches.
     */
    private fun onPlayerTouched(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (playerControlView.isShowing()) {
                playerControlView.hide()
            } else {
                playerControlView.show()
            }
        }
        return true
    }

    /**
     * Counts activeTime, plus the time since resumeTime when that is positive; for example,
     * activeTime 4000 with resumeTime 2000 ms ago gives 6000.
     */
    private fun logTimeSpent() {
        feedItem?.let { item ->
            val currentSpent = if (resumeTime > 0) {
                activeTime + (System.currentTimeMillis() - resumeTime)
            } else {
                activeTime
            }

            log.debug("VideoActivity item viewed time spent: $currentSpent ")
            ItemTracker.trackItemViewed(item, originSection, false, 1, 1, currentSpent, navFrom, null)
        }
    }

    /**
     * Posts a view event for the origin section with the same time computation as logTimeSpent;
     * does nothing without an origin section.
     */
    private fun reportSectionViewed() {
        originSection?.let { section ->
            val currentSpent = if (resumeTime > 0) {
                activeTime + (System.currentTimeMillis() - resumeTime)
            } else {
                activeTime
            }
            SectionEventBus.bus.post(SectionViewEvent(section.sectionId, currentSpent))
        }
    }

    /**
     * setResult has to come before super.finish for the result to reach the launching activity.
     */
    override fun finish() {
        log.debug("TvVideoActivity finish")
        // What a video ad's launch (FullscreenVideoLauncher) reads back: where it stopped, the
        // quartiles fired and whether it played to its end.
        setResult(RESULT_OK, Intent().putExtra("vast_seek_to", videoComponent.currentPosition().toInt())
            .putExtra("video_fired_imp", seenProgressMarks).putExtra("result_data_playback_completed", progressPercent == 100f))
        super.finish()
        reportSectionViewed()
    }

    override fun onNewIntent(newIntent: Intent) {
        log.debug("TvVideoActivity onNewIntent")
        super.onNewIntent(newIntent)
        setIntent(newIntent)

        // The old playback is released and reset before any state is read from the new intent, so
        // the next load starts clean.
        videoComponent.release()
        playbackStarted = false
        videoComponent.reset()
        progressPercent = 0f
        seenProgressMarks = BooleanArray(5)
        videoStarted = false

        // Reports the outgoing item and section before readIntent replaces feedItem and
        // originSection. Zeroing activeTime makes the new item count from zero.
        logTimeSpent()
        reportSectionViewed()
        activeTime = 0

        val intent = intent
        readIntent(intent)

        loadVideo()
        moreVideosList?.setCurrentFeedItem(feedItem)
    }

    /**
     * Throws IllegalArgumentException when the URL extra is missing. The item is looked up in
     * moreVideosSection first and then in originSection, and the result, possibly null, goes
     * through FeedItemResolver.resolve.
     */
    private fun readIntent(intent: Intent) {
        videoUrl = intent.getStringExtra("extra_video_url") ?: throw IllegalArgumentException("Required value was null.")

        mimeType = intent.getStringExtra("extra_video_mime_type")

        val originSectionId = intent.getStringExtra("extra_origin_section_id")
        originSection = originSectionId?.let { FlipboardManager.instance.user.getSectionById(it) }

        val moreVideosSectionId = intent.getStringExtra("extra_more_videos_section_id")
        moreVideosSection = moreVideosSectionId?.let { FlipboardManager.instance.user.getSectionById(it) }
        videoSection = moreVideosSection ?: originSection

        val feedItemId = intent.getStringExtra("extra_feed_item_id")
        var item = moreVideosSection?.findItemById(feedItemId)
        if (item == null) {
            item = originSection?.findItemById(feedItemId)
        }
        feedItem = FeedItemResolver.resolve(item)

        navFrom = intent.getStringExtra("extra_nav_from") ?: "unknown"
        startMethod = intent.getStringExtra("extra_start_method")

        // Open tracking, view history and the title happen only when an item was found.
        feedItem?.let { item ->

            ItemTracker.trackItemOpen(item, originSection, navFrom, null, null)
            ViewHistory.addItem(item)

            titleViewFullscreen.text = item.strippedTitle
        }
        // A video ad, which is no item of the section, brings its title and the quartiles it fired.
        intent.getStringExtra("extra_video_title")?.let { titleViewFullscreen.text = it }
        intent.getBooleanArrayExtra("video_fired_imp")?.let { seenProgressMarks = it }
    }

    /**
     * Order matters here. The window feature is requested before setContentView, the views exist
     * before VideoComponent and updateLayout use them, readIntent fills originSection before the
     * more-videos list is built, and loadVideo runs last once every listener is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        log.debug("TvVideoActivity onCreate")
        super.onCreate(savedInstanceState)
        isTouchEnabled = false
        setLightStatusBar(true)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val intent = intent ?: return

        setContentView(R.layout.tv_video_watch_view)

        // autoPlay is false, so playback begins only from onResume or applyPrerollInfo.
        videoComponent = VideoComponent(playerView, loadingView, autoPlay = false, controlView = playerControlView)

        updateLayout()

        readIntent(intent)

        loadingView.indeterminateDrawable.colorFilter = CollectionUtil.createColorFilter(Color.WHITE)

        playerControlView.setMediaPlayerController(singleVideoControlListener)

        // The list exists only when the origin section is known; moreVideosList stays null otherwise.
        originSection?.let { section ->
            val moreVideosList = MoreVideosList(this, section, moreVideosSection, "media_player", feedItem)
            moreVideosList.bind()
            feedContainer.addView(moreVideosList.recyclerView)
            this@TvVideoActivity.moreVideosList = moreVideosList
        }

        backButton.setOnClickListener { onBackClicked(it) }
        playerView.setOnTouchListener { v, event -> onPlayerTouched(v, event) }
        playerControlView.setShowHideCallback { visible ->
            backTitleGroup.visibility = if (visible) View.VISIBLE else View.GONE
        }
        // Releases a forced orientation once the device is physically turned, handing rotation back to the user
        orientationListener = object : OrientationEventListener(this@TvVideoActivity) {
            override fun onOrientationChanged(originalOrientation: Int) {
                // Does nothing while system auto-rotate is off, or once orientation is already
                // left to the user.
                val autoRotateOn = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
                if (!autoRotateOn || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER) {
                    return
                }

                val orientation = originalOrientation
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return
                }
                // Within 5 degrees of 0, 180 or 360 counts as upright, and within 5 of 90 or 270
                // as sideways; for example, 357 gives abs(357 - 360) = 3. Angles such as 45 change
                // nothing.
                if (abs(orientation) < 5 || abs(orientation - 360) < 5 || abs(orientation - 180) < 5) {
                    if (portraitLocked) {
                        portraitLocked = false
                    } else if (!landscapeLocked) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                    }
                } else if (abs(orientation - 90) < 5 || abs(orientation - 270) < 5) {
                    if (landscapeLocked) {
                        landscapeLocked = false
                    } else if (!portraitLocked) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                    }
                }
            }
        }
        orientationListener?.enable()

        loadVideo()
    }

    /**
     * Loads the URL, seeks to the position an ad passed in (0 when absent), and resets AdManager's
     * preroll state before deciding on a new preroll.
     */
    private fun loadVideo() {
        videoComponent.load(videoUrl, mimeType, videoListener)
        // A video ad goes on from where it stopped.
        videoComponent.seekTo(intent.getIntExtra("vast_seek_to", 0).toLong())

        AdManager.resetPrerollState()

        val section = this@TvVideoActivity.originSection
        val item = this@TvVideoActivity.feedItem
        // A preroll is requested on an IO thread and applied on the main thread; without a
        // section, an item or adPreRollOk, the invalid_feed_item reason is applied synchronously.
        if (section != null && item != null && item.adPreRollOk) {
            prerollPending = true
            AdManager.onPrerollRequested()
            CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(AdManager.requestPrerollInfo(section, item)))
                    .doOnNext { prerollInfo -> this@TvVideoActivity.applyPrerollInfo(prerollInfo) }
                    .subscribe(LoggingSingleObserver())
        } else {
            this@TvVideoActivity.applyPrerollInfo(PrerollInfo(UsageEvent.PrerollReason.invalid_feed_item))
        }
    }

    /**
     * Hands the reason and ad tag to the component before playback is released, so a preroll can
     * run first.
     */
    private fun applyPrerollInfo(prerollInfo: PrerollInfo) {
        videoComponent.setPrerollReason(prerollInfo.reason)
        videoComponent.setPrerollAdTag(prerollInfo.adTagUri)

        // Playback was held back in onResume while the preroll was pending
        if (prerollPending) {
            if (isResumed) {
                videoComponent.play()
            }
            prerollPending = false
        }
    }

    /**
     * updateLayout runs before fullscreenFlag is cleared, so the portrait switch that
     * onToggleFullscreen requests still lands on the fullscreen layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (lastOrientation != newConfig.orientation) {
            updateLayout()

            fullscreenFlag = false
            lastOrientation = newConfig.orientation
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Plays on every resume unless a preroll answer is still pending.
     */
    override fun onResume() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        log.debug("TvVideoActivity onResume")
        super.onResume()
        if (!prerollPending) {
            videoComponent.play()
        }
    }

    /**
     * Pauses playback and hides the controls whenever the activity leaves the foreground.
     */
    override fun onPause() {
        log.debug("TvVideoActivity onPause")
        super.onPause()
        videoComponent.pause()
        playerControlView.hide()
    }

    /**
     * The time spent is logged last, after the player, the list and the orientation listener are
     * released.
     */
    override fun onDestroy() {
        log.debug("TvVideoActivity onDestroy")
        super.onDestroy()
        videoComponent.release()
        moreVideosList?.unbind()
        orientationListener?.disable()
        logTimeSpent()
    }

    override fun getScreenName(): String {
        return "video"
    }

    /**
     * Always hands orientation back to the user, which the orientation listener treats as nothing
     * to release.
     */
    override fun updateRequestedOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    companion object {

        /**
         * Writes the extras that readIntent reads; null section and item ids and a null start
         * method are left out. singleTop adds FLAG_ACTIVITY_SINGLE_TOP, so an instance already on
         * top receives the intent in onNewIntent.
         */
        fun createIntent(
            context: Context,
            videoUrl: String,
            mimeType: String?,
            navFrom: String,
            originSectionId: String?,
            moreVideosSectionId: String?,
            feedItemId: String?,
            singleTop: Boolean,
            startMethod: String?
        ): Intent {
            val intent = Intent(context, TvVideoActivity::class.java)
            intent.putExtra("extra_video_url", videoUrl)
            intent.putExtra("extra_video_mime_type", mimeType)

            originSectionId?.let { intent.putExtra("extra_origin_section_id", it) }
            moreVideosSectionId?.let { intent.putExtra("extra_more_videos_section_id", it) }

            feedItemId?.let { intent.putExtra("extra_feed_item_id", it) }
            intent.putExtra("extra_nav_from", navFrom)
            if (singleTop) {
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startMethod?.let { intent.putExtra("extra_start_method", it) }

            return intent
        }
    }
}
