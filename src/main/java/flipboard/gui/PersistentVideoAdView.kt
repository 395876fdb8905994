/*
 * Shows a video ad in a floating view that shrinks into a compact strip as a collapse progress
 * runs from 0 to 1. bindAd loads the ad's media file into a VideoComponent and sets the lateinit
 * state that every click, progress and viewability callback reads, so it must run before those
 * callbacks. onMeasure works out collapseDistance, and onLayout turns the child positions into
 * full-collapse offsets that setCollapseProgress multiplies by progress. Player progress callbacks
 * drive quartile tracking, per-second ticks and self-dismissal at 100%. Viewability callbacks
 * report impressions and views and end the verification session.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import ads.reporting.AdReporter
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdLogger
import flipboard.service.AdManager2
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import floating.Floatable
import util.CollectionUtil
import util.normalize
import util.setTextOrGone
import vast.VastUtils
import vast.VendorVerificationSession
import torrilia.ActivityUtils
import torrilia.FullscreenVideoLauncher
import torrilia.ViewabilityTracker
import android.view.View.MeasureSpec
import kotlin.math.roundToInt

/**
 * The host drives this view through the overrides below: setCollapseProgress, setActive,
 * setOnFloaterDismissListener and the viewability callbacks reportImpression and reportViewed.
 */
class PersistentVideoAdView(context: Context, layoutResId: Int) : FLViewGroup(context), Floatable, ViewabilityTracker.ViewabilityListener, Floater<PersistentVideoAdView> {

    private lateinit var adManager: AdManager2
    private var autoPlay: Boolean = false
    /**
     * Each offset is the full displacement at collapse progress 1, recomputed on every layout;
     * setCollapseProgress scales it linearly by progress.
     */
    private var ctaOffsetY: Float = 0.toFloat()
    private var overflowOffsetY: Float = 0.toFloat()
    private var loadingOffsetY: Float = 0.toFloat()
    private var videoOffsetY: Float = 0.toFloat()
    private var labelOffsetY: Float = 0.toFloat()
    private var labelOffsetX: Float = 0.toFloat()
    /**
     * Applied only once collapse progress passes 0.5, and stays 1 when the label fits beside the
     * collapsed video.
     */
    private var labelScale: Float = 1f
    /**
     * Last playback percentage, 0 to 100, from the player; used to drop repeated values and reset
     * to 0 on each bind.
     */
    private var progress: Float = 0.toFloat()
    /**
     * Set in onMeasure as the total height minus the height of the collapsed strip.
     */
    override var collapseDistance: Int = 0
        private set
    private val videoController: VideoComponent
    private val videoPlayerView: PlayerView
    private val videoContainer: FrameLayout
    private val progressBar: FLProgressBar
    private val captionView: TextView
    private val labelView: TextView
    private val ctaView: TextView
    private val overflowView: View
    private val dismissView: View
    private val playButton: View
    private val loadingIndicator: View
    private val spacing: Int = resources.getDimensionPixelSize(R.dimen.spacing_16)
    private val visibilityTracker: ViewabilityTracker = ViewabilityTracker(this)
    /**
     * Read once at construction, so a later config change does not show or hide the report button
     * on an existing view.
     */
    private val reportButtonEnabled: Boolean = !ConfigManager.getConfig().disableAdReportButton
    /**
     * Starts at 0, so a first setCollapseProgress(0) returns early and the expanded state from
     * init stays in place.
     */
    private var lastScrollProgress: Float = 0.toFloat()
    private var dismissListener: FloaterDismissListener? = null
    /**
     * Exists only while vendor scripts are present and the impression was not yet logged;
     * reportViewed stops it and sets it to null.
     */
    private var verificationSession: VendorVerificationSession? = null
    private lateinit var videoUrl: String
    private lateinit var adItem: FeedItem
    private lateinit var section: Section
    /**
     * Flags of which tracking events have fired, shared with AdReporter and the fullscreen player
     * so no event fires twice.
     */
    private lateinit var firedQuartileMetrics: BooleanArray

    private val progressListener = object : VideoComponent.Listener {
        override fun onFullscreenChanged(fullscreen: Boolean) {
            // The fullscreen state is passed to the session as its playing flag.
            verificationSession?.setPlaying(fullscreen)
        }

        override fun onProgress(progress: Float, duration: Long) {
            // Identical progress values are skipped, so tracking and tick logic run once per
            // distinct value.
            if (this@PersistentVideoAdView.progress != progress) {
                this@PersistentVideoAdView.progress = progress
                // View.post runs the progress bar update and the end-of-playback dismissal on the
                // UI thread, whatever thread delivers the callback.
                post {
                    progressBar.progress = progress
                    // Playback finished: the floater dismisses itself and ads are enabled again
                    if (progress == 100f) {
                        // The listener is told only when the item has a flintAd, but ads are
                        // re-enabled either way.
                        adItem.flintAd?.let { dismissListener?.onFloaterDismissed(it.position) }
                        adManager.enableAds()
                    }
                }
                // Progress is truncated before tracking, so 24.9% is reported as 24.
                AdReporter.trackPlaybackQuartiles(adItem, progress.toInt(), adItem.adMetricValues, verificationSession, duration.toFloat(), context, VastUtils.getTrackingEvents(adItem.vast), firedQuartileMetrics, false, adManager.isFromBriefing(), autoPlay)
                // A tick for each whole second played.
                val playedSeconds = (progress / 100 * duration / 1000).toLong()
                if (playedSeconds > playbackTick) {
                    playbackTick = playedSeconds
                    onAdPlaybackTick(playedSeconds)
                }
            }
        }

        // Highest whole second reported so far; bindAd resets it so a new ad counts from zero.
        private var playbackTick = 0L

        fun resetPlaybackTick() {
            playbackTick = 0L
        }

        // Nothing is logged without metric values or a playback_duration, and ticks at 1 second or
        // less are skipped.
        fun onAdPlaybackTick(playbackTick: Long) {
            val metrics = adItem.adMetricValues ?: return
            val intervalSeconds = metrics.playback_duration ?: return
            if (playbackTick > 1) {
                AdLogger.logPlaybackTick(intervalSeconds, playbackTick, adItem.flintAd, false, false, adManager.isFromBriefing())
            }
        }
    }

    /**
     * Playback is paused before the click and click-through are logged with the VAST click
     * trackers.
     */
    private fun onCtaClicked(cta: TextView, view: View) {
        videoController.pause()
        AdLogger.trackClick(adItem.clickValue, VastUtils.getClickTrackers(adItem.vast), adItem.flintAd, true)
        AdLogger.logClickThrough(ActivityUtils.activityOf(cta), null, adItem.flintAd, VastUtils.getClickThroughTrackers(adItem.vast))
    }

    private fun onOverflowClicked(overflow: View, view: View) {
        // The reporting dialog is anchored to the overflow view.
        AdReporter.showAdReportingDialog(ActivityUtils.activityOf(overflow), section, adItem, overflow)
    }

    /**
     * Does the same dismissal as the end of playback, then logs an analytics event with the
     * progress bar value truncated to an int.
     */
    private fun onDismissClicked(view: View) {
        adItem.flintAd?.let { dismissListener?.onFloaterDismissed(it.position) }
        adManager.enableAds()
        FlipboardManager.instance.analytics.logEvent("persistent_video_ad_dismissed", Bundle().apply {
            putInt("progress", progressBar.progress.toInt())
        })
    }

    /**
     * Pauses inline playback and hands the current position and fired flags to the fullscreen
     * player; its result restores inline state.
     */
    private fun onVideoClicked(layout: FrameLayout, view: View) {
        videoController.pause()
        // The local copy pins the item bound at click time for the launch and tap tracking; the
        // result callback reads this.adItem, whichever item is bound when the result arrives.
        val adItem = adItem
        FullscreenVideoLauncher.launch(ActivityUtils.activityOf(layout), layout, adItem, videoUrl, adItem.adMetricValues, false, videoController.currentPosition().toInt(), firedQuartileMetrics, section) { data ->
            data?.extras?.let { extras ->
                extras.getBooleanArray("video_fired_imp")?.let {
                    // Flags fired in fullscreen are adopted so the inline player does not fire
                    // them again.
                    firedQuartileMetrics = it
                }
                // Bundle.getInt returns 0 for a missing key, so a result without a seek position
                // rewinds to the start.
                videoController.seekTo(extras.getInt("vast_seek_to").toLong())
                // Playback that completed in fullscreen dismisses the floater just as inline
                // completion does.
                if (extras.getBoolean("result_data_playback_completed")) {
                    this.adItem.flintAd?.let {
                        dismissListener?.onFloaterDismissed(it.position)
                    }
                    adManager.enableAds()
                }
            }
        }
        AdReporter.fireTapToExpandTracking(adItem.adMetricValues, adItem.flintAd, verificationSession, VastUtils.getTrackingEvents(adItem.vast), adManager.isFromBriefing())
    }

    /**
     * Resetting the controller, progress and tick first keeps the previous ad's values from
     * suppressing or mistiming this ad's callbacks. With no item, no media file or no URI it
     * returns early; adItem and section may already be replaced, but no video loads.
     */
    fun bindAd(adManager: AdManager2, section: Section, ad: Ad, autoPlay: Boolean = false) {
        videoController.reset()
        progress = 0f
        progressListener.resetPlaybackTick()
        ad.item?.let {
            adItem = it
            this.section = section
            // Only the first creative's linear media files are considered.
            val mediaFile = VastUtils.pickMediaFile(it.vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles) ?: return
            val videoUri = mediaFile.uri
            if (videoUri != null) {
                videoUrl = videoUri
                videoController.load(videoUrl, adItem.mimeType, progressListener)
                this.autoPlay = autoPlay
                this.adManager = adManager
                // The manager supplies the fired-flag array for this ad, so tracking resumes where
                // an earlier display stopped.
                firedQuartileMetrics = adManager.shownFlagsFor(ad)
                val verifications = adItem.flintAd?.vendor_verification_scripts
                val adTracked = adItem.flintAd?.impressionLogged ?: false
                // A session is only created for an ad whose impression has not been logged.
                verificationSession = if (verifications != null && !adTracked) VendorVerificationSession.create(videoPlayerView, context, verifications) else null
                setTextOrGone(captionView, adItem.caption)
                setTextOrGone(ctaView, adItem.callToActionText)
                overflowView.visibility = if (!reportButtonEnabled) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Expanded at 0, collapsed at 1; scale falls linearly from 1 to 0.5, so progress 0.4 gives
     * 0.8.
     */
    override fun setCollapseProgress(progress: Float) {
        if (lastScrollProgress == progress)
            return
        lastScrollProgress = progress

        val scale = 1 + (progress * -0.5f)
        // Caption fades out over the first 10% of the collapse, the dismiss button fades in over the last 10%
        val fade = 1 - progress.coerceAtMost(0.1f).normalize(0f, 0.1f)
        val inverseFade = progress.coerceAtLeast(0.9f).normalize(0.9f, 1f)

        // Between 0.1 and 0.9 the label, CTA and overflow are fully transparent; they fade out at
        // the start and fade back in at the end in their collapsed positions.
        val alpha = when {
            progress in 0f..0.1f -> fade
            progress in 0.9f..1f -> inverseFade
            else -> 0f
        }

        videoContainer.run {
            scaleX = scale
            scaleY = scale
            // At progress 1 the video's top reaches collapseDistance plus spacing, and it shrinks
            // from its top-left pivot.
            translationY = videoOffsetY * progress
        }

        progressBar.run {
            scaleX = scale
            // At progress 1 the bar's bottom edge sits one spacing above the view's bottom.
            translationY = loadingOffsetY * progress
        }

        captionView.apply {
            // Views hidden as GONE because the ad has no caption are left alone so they stay
            // hidden.
            if (visibility != View.GONE){
                this.alpha = fade
                visibility = if (this.alpha == 0f) View.INVISIBLE else View.VISIBLE
            }
        }

        labelView.apply {
            if (visibility != View.GONE){
                // The label jumps to its collapsed position at 0.5 instead of moving smoothly; its
                // alpha is 0 at that point, so the jump is not seen.
                translationX = if (progress <= 0.5f) 0f else labelOffsetX
                translationY = if (progress <= 0.5f) 0f else labelOffsetY
                scaleX = if (progress <= 0.5f) 1f else labelScale
                scaleY = if (progress <= 0.5f) 1f else labelScale
                this.alpha = alpha
            }
        }

        ctaView.apply {
            if (visibility != View.GONE){
                translationY = ctaOffsetY * progress
                this.alpha = alpha
                visibility = if (this.alpha == 0f) View.INVISIBLE else View.VISIBLE
            }
        }

        overflowView.apply {
            // Gated on the config flag, because bindAd sets the overflow to GONE when the report
            // button is disabled.
            if (reportButtonEnabled){
                translationY = overflowOffsetY * progress
                this.alpha = alpha
                visibility = if (this.alpha == 0f) View.INVISIBLE else View.VISIBLE
            }
        }

        dismissView.apply {
            // The dismiss button can only be tapped in the last 10% of the collapse, when it
            // becomes visible.
            this.alpha = inverseFade
            visibility = if (inverseFade == 0f) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Playback and viewability tracking follow the active state together; the argument is returned
     * unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active)
            videoController.play()
        else
            videoController.pause()
        visibilityTracker.setActive(active)
        return active
    }

    /**
     * After the session is cleared, later progress callbacks pass null to quartile tracking.
     */
    override fun reportViewed(durationActivelyViewedInForeground: Long) {
        adItem.adMetricValues?.viewed?.let { AdLogger.logViewed(it, durationActivelyViewedInForeground, null, null, adManager.isFromBriefing()) }
        verificationSession?.stop()
        verificationSession = null
    }

    override fun reportImpression() {
        // Only an item with a flintAd is reported; a missed impression is flagged if it was not
        // logged, and the session is notified either way.
        adItem.flintAd?.run {
            if (!impressionLogged)
                AdManager2.reportMissedImpression()
            verificationSession?.onImpression()
        }
    }

    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Video, progress bar and caption stack down from the top; the label sits left and the
        // overflow and CTA sit right on the row below.
        val layoutLeft = paddingLeft
        val layoutRight = right - left - paddingRight
        val layoutBottom = bottom - top - paddingBottom
        var layoutTop = paddingTop

        layoutTop += FLViewGroup.layoutDown(videoContainer, layoutTop, layoutLeft, layoutRight, Gravity.CENTER_HORIZONTAL)
        layoutTop += FLViewGroup.layoutDown(progressBar, layoutTop, layoutLeft, layoutRight, Gravity.CENTER_HORIZONTAL)
        layoutTop += FLViewGroup.layoutDown(captionView, layoutTop, layoutLeft, layoutRight, Gravity.LEFT)
        FLViewGroup.layoutInline(labelView, layoutLeft, layoutTop, layoutBottom, Gravity.CENTER_VERTICAL)
        // The value returned for the overflow is taken off the right edge, and the CTA is
        // right-aligned to what remains.
        val buttonsRight = layoutRight - FLViewGroup.layoutRightAligned(overflowView, layoutRight, layoutTop, layoutBottom, Gravity.CENTER_VERTICAL)
        FLViewGroup.layoutRightAligned(ctaView, buttonsRight, layoutTop, layoutBottom, Gravity.CENTER_VERTICAL)

        val collapse = collapseDistance
        // The dismiss button is centred in a row, starting at collapseDistance, as tall as the
        // taller of the label and the dismiss button.
        val height = labelView.height.coerceAtLeast(dismissView.height)
        FLViewGroup.layoutDown(dismissView, collapse + (height - dismissView.height) / 2, layoutLeft, layoutRight, Gravity.RIGHT)

        videoOffsetY = collapse.toFloat() + spacing - videoContainer.top
        loadingOffsetY = (bottom - top).toFloat() - spacing - progressBar.bottom
        // Moves the label's right edge onto the dismiss button's left edge; the label's right-edge
        // pivot keeps it there when scaled.
        labelOffsetX = dismissView.left - labelView.right.toFloat()
        labelOffsetY = collapse + (height - labelView.height) / 2 - labelView.top.toFloat()
        // Shrink the label only when it does not fit next to the collapsed video
        val labelSpace = dismissView.left - layoutLeft - videoContainer.width * 0.5f - spacing * 2
        // For example, dismiss left 900, layout left 0, video width 1000 and spacing 48 give 900 -
        // 500 - 96 = 304; a label 400 wide scales to 0.76.
        labelScale = if (labelSpace < labelView.width) labelSpace / labelView.width.toFloat() else 1f
        // The CTA and overflow offsets bring their bottoms to one spacing above the view's bottom,
        // level with the progress bar.
        ctaOffsetY = (bottom - top).toFloat() - spacing - ctaView.bottom
        overflowOffsetY = (bottom - top).toFloat() - spacing - overflowView.bottom
    }

    /**
     * The width is taken from the spec whatever its mode; the height is the sum of the rows plus
     * padding.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var height = 0
        val videoParams = videoContainer.layoutParams as ViewGroup.MarginLayoutParams
        var availableWidth = width - paddingLeft - paddingRight - videoParams.leftMargin - videoParams.rightMargin
        // The video fills the available width at 16:9, so 1080 px wide gives 1080 / 1.777… =
        // 607.5, rounded to 608.
        var measuredHeight = (availableWidth / (16f / 9f)).roundToInt()
        videoContainer.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY))
        height += FLViewGroup.heightOf(videoContainer)

        measureChildView(progressBar, widthMeasureSpec, heightMeasureSpec)
        height += FLViewGroup.heightOf(progressBar)
        measureChildView(captionView, widthMeasureSpec, heightMeasureSpec)
        height += FLViewGroup.heightOf(captionView)
        measureChildView(ctaView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(overflowView, widthMeasureSpec, heightMeasureSpec)
        // The margins and widths of the CTA and overflow are reserved beside the label.
        measureChildWithMargins(labelView, widthMeasureSpec, FLViewGroup.horizontalMargins(ctaView) + FLViewGroup.horizontalMargins(overflowView) + measuredWidthIfShown(ctaView) + measuredWidthIfShown(overflowView), heightMeasureSpec, 0)
        height += maxOf(FLViewGroup.heightOf(ctaView), maxOf(FLViewGroup.heightOf(labelView), FLViewGroup.heightOf(overflowView)))

        measureChildView(dismissView, widthMeasureSpec, heightMeasureSpec)
        height += paddingTop + paddingBottom
        // The collapsed strip is spacing, half the video height, the bar and spacing; a height of
        // 900 with spacing 48, video 608 and bar 8 gives 900 - 408 = 492.
        collapseDistance = height - (spacing + (videoContainer.measuredHeight * 0.5f).toInt() + progressBar.measuredHeight + spacing)

        // Video and bar scale from their left (and top) edges; the label scales about its
        // right-edge centre, toward the dismiss button.
        videoContainer.pivotX = 0f
        videoContainer.pivotY = 0f
        labelView.pivotX = labelView.width.toFloat()
        labelView.pivotY = labelView.height / 2f
        progressBar.pivotX = 0f

        setMeasuredDimension(width, height)
    }

    /**
     * A GONE view reserves no width beside the label.
     */
    private fun measuredWidthIfShown(view: View): Int = if (view.visibility == View.GONE) 0 else view.measuredWidth

    override fun setOnFloaterDismissListener(listener: FloaterDismissListener?) {
        this.dismissListener = listener
    }

    override val view: View
        get() = this

    /**
     * Inflates the layout into this view, pads it top and bottom, and wires each child's click
     * handler.
     */
    init {
        LayoutInflater.from(context).inflate(layoutResId, this)
        val innerSpacing = resources.getDimensionPixelSize(R.dimen.spacing_12)
        setPadding(0, innerSpacing, 0, innerSpacing)
        setBackgroundColor(CollectionUtil.resolveThemeColor(context, R.attr.backgroundDefault))

        videoPlayerView = findViewById(R.id.persistent_video_ad_video_player_view)
        playButton = findViewById(R.id.persistent_video_ad_video_play_button)
        loadingIndicator = findViewById(R.id.persistent_video_ad_video_loading_indicator)
        // The controller never autoplays; the autoPlay flag from bindAd only goes to quartile
        // tracking.
        videoController = VideoComponent(videoPlayerView, loadingIndicator, autoPlay = false)
        progressBar = findViewById(R.id.persistent_video_ad_progress)
        captionView = findViewById(R.id.persistent_video_ad_caption)
        labelView = findViewById(R.id.persistent_video_ad_label)
        ctaView = findViewById<TextView>(R.id.persistent_video_ad_cta).apply {
            setOnClickListener { onCtaClicked(this, it) }
        }
        overflowView = findViewById<View>(R.id.persistent_video_ad_overflow).apply {
            setOnClickListener { onOverflowClicked(this, it) }
        }
        dismissView = findViewById<View>(R.id.persistent_video_ad_dismiss).apply {
            // The dismiss button starts hidden to match the expanded state, since a first
            // setCollapseProgress(0) returns early.
            visibility = View.INVISIBLE
            alpha = 0f
            setOnClickListener { onDismissClicked(it) }
        }
        videoContainer = findViewById<FrameLayout>(R.id.persistent_video_ad_video_container).apply {
            setOnClickListener {
                onVideoClicked(this, it)
            }
        }
    }
}
