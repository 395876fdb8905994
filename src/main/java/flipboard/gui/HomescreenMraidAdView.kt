/*
 * Hosts an MRAID ad in a padded view group, links the ad's native features (browser, phone, SMS,
 * video) to click tracking and activity intents, and scales the ad to fit the width and an
 * optional maximum height. setAd binds the item once and starts loading; contentItem is lateinit,
 * so the callbacks, tracking and reporting methods need it bound first. Loading may create a
 * vendor verification session on the main thread; reportImpression starts it and reportViewed
 * stops and drops it. onMeasure stores the scaled ad size in measuredWidth and measuredHeight, and
 * onLayout uses them to centre the ad inside the padding.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.view.View
import util.ScreenUtil
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager2
import flipboard.service.AdLogger
import flipboard.service.FlipboardManager
import floating.Floatable
import vast.VendorVerificationSession
import torrilia.IntentFactory
import torrilia.ActivityUtils.activityOf
import torrilia.ViewabilityTracker
import kotlin.math.min
import kotlin.properties.ReadOnlyProperty

class HomescreenMraidAdView(context: Context, private val maxHeight: Int?) : FLViewGroup(context), Floatable, ViewabilityTracker.ViewabilityListener {

    private val mraidViewHolder: ReadOnlyProperty<View, MraidView> = bindView(R.id.homescreen_mraid_ad_container)
    private val mraidView: MraidView by mraidViewHolder
    private val visibilityHelper = ViewabilityTracker(this)
    private lateinit var contentItem: FeedItem
    /**
     * Scaled ad size from onMeasure that onLayout reads to centre the child.
     */
    private var measuredWidth = 0
    private var measuredHeight = 0
    /**
     * Set at the end of setAd, so a second call returns early and does not register listeners or
     * load again.
     */
    private var adBound = false
    var onMraidViewLoaded: (() -> Unit)? = null
    /**
     * A 1x1 ad size marks a pixel ad, which drops the padding, ignores maxHeight and fills the
     * whole measure spec.
     */
    private var isPixelAd = false
    fun setAd(feedItem: FeedItem?) {
        if (adBound) return
        // A null item leaves the view unbound, so a later call can still bind it.
        val item = feedItem ?: return
        contentItem = item
        val adSize = item.size
        if (adSize != null) {
            isPixelAd = adSize.width == 1 && adSize.height == 1
            val params = mraidView.layoutParams
            // The ad size is in dp, and the converted pixels become the intrinsic size that
            // onMeasure scales.
            params.width = ScreenUtil.dpToPx(adSize.width, context)
            params.height = ScreenUtil.dpToPx(adSize.height, context)
        }
        if (isPixelAd) setPadding(0, 0, 0, 0)
        mraidView.setUserAgentFormatter(torrilia.LayoutUtils::formatAndroidUserAgent)
        mraidView.setSupportedFeatures(listOf(MraidView.Feature.TEL, MraidView.Feature.SMS))
        // One listener instance, so the object added on expand is the same one removed on close.
        val mBackPressedListener = FlipboardActivity.OnBackPressedListener { handleBackPress() }
        // Each native feature records the click first and then acts on the URL.
        mraidView.setMraidNativeFeatureOpenBrowser { url ->
            trackClick()
            AdLogger.logClickThrough(activityOf(this), null, contentItem.flintAd, listOf(url))
        }
        mraidView.setMraidNativeFeatureCallTel { url ->
            trackClick()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            activityOf(this).startActivity(intent)
        }
        mraidView.setMraidNativeFeatureSendSms { url ->
            trackClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            activityOf(this).startActivity(intent)
        }
        mraidView.setMraidNativeFeaturePlayVideo { url ->
            trackClick()
            // Builds a minimal video item from the URL alone, with dateCreated in seconds.
            val i = FeedItem()
            i.id = url
            i.sourceURL = url
            i.type = "video"
            i.dateCreated = System.currentTimeMillis() / 1000
            IntentFactory.openItem(activityOf(this), i, "layout")
        }
        // The verification session is only created for pre-embedded ads and is posted to the main
        // thread, so tracker may still be null when onMraidViewLoaded runs.
        mraidView.setMraidViewLoaded {
            val flintAd = contentItem.flintAd
            if (flintAd != null) {
                if (flintAd.opensdk_preembedded) {
                    FlipboardManager.instance.postOnMainThread {
                        tracker = VendorVerificationSession.forWebView(mraidView.webView)
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }
        // While expanded, back presses go to handleBackPress; closing removes the listener again.
        mraidView.setMraidViewExpanded {
            AdLogger.logTrackingEvent(contentItem.adMetricValues?.tap_to_expand, contentItem.flintAd, true, true)
            activityOf(this).addOnBackPressedListener(mBackPressedListener)
        }
        mraidView.setMraidViewClosed {
            AdLogger.logTrackingEvent(contentItem.adMetricValues?.collapse, contentItem.flintAd, true, true)
            activityOf(this).removeOnBackPressedListener(mBackPressedListener)
        }
        // Comparing against TRUE makes a missing flintAd count as not pre-embedded.
        val opensdkPreembedded = java.lang.Boolean.TRUE == contentItem.flintAd?.opensdk_preembedded
        mraidView.load(contentItem.script ?: "", opensdkPreembedded)
        adBound = true
    }

    private fun trackClick() {
        AdLogger.trackClick(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd, true)
    }

    private fun handleBackPress(): Boolean {
        // Always consumes the back press after asking the ad to go back.
        mraidView.goBack()
        return true
    }

    fun resetMraidView() {
        mraidView.reset()
    }

    override fun setActive(active: Boolean): Boolean {
        // Passes the state to the viewability tracker and returns it unchanged.
        visibilityHelper.setActive(active)
        return active
    }

    override fun reportViewed(durationMs: Long) {
        contentItem.adMetricValues?.let {
            it.viewed?.let { viewed -> AdLogger.logViewed(viewed, durationMs, null, null, true) }
        }
        tracker?.stop()
        tracker = null
    }

    override fun reportImpression() {
        // The impression is tracked even when no session exists, and whatever tracker is present
        // is passed along.
        if (tracker != null) {
            tracker?.start()
        }
        val flintAd = contentItem.flintAd
        if (flintAd != null) {
            // adManager is lateinit and has to be assigned before the first impression.
            val adManager = adManager
            adManager.trackImpression(flintAd, flintAd.impression_tracking_urls, AdLogger.Event.IMPRESSION, tracker, this)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val contentRight = w - paddingRight
        val contentBottom = h - paddingBottom

        // Centres the scaled ad in the padded area, e.g. width 400, padding 20 on each side and
        // measuredWidth 300 give 20 + (380 - 20 - 300) / 2 = 50.
        val childL = paddingLeft + (contentRight - paddingLeft - measuredWidth) / 2
        val childT = paddingTop + (contentBottom - paddingTop - measuredHeight) / 2

        layoutDown(mraidView, childT, childL, contentRight, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var newHeightMeasureSpec = heightMeasureSpec
        // For ordinary ads, maxHeight replaces the parent's height spec with an AT_MOST bound.
        if (maxHeight != null && !isPixelAd) newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        val totalWidth = MeasureSpec.getSize(widthMeasureSpec)
        val totalHeight = MeasureSpec.getSize(newHeightMeasureSpec)
        if (isPixelAd) {
            measuredWidth = totalWidth
            measuredHeight = totalHeight
            mraidView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY))
        } else {
            val contentWidth = totalWidth - paddingLeft - paddingRight
            val contentHeight = totalHeight - paddingTop - paddingBottom

            val intrinsicWidth = mraidView.layoutParams.width
            val intrinsicHeight = mraidView.layoutParams.height

            // Width ratio and height ratio that would make the intrinsic size fill the content
            // box.
            val minRatio = contentWidth / intrinsicWidth.toFloat()
            val maxRatio = contentHeight / intrinsicHeight.toFloat()

            var ratio = minRatio
            // With a bounded height the smaller ratio is used so the ad fits both ways, e.g.
            // content 280x600 and ad 320x50 give min(0.875, 12) = 0.875.
            if (MeasureSpec.getMode(newHeightMeasureSpec) != MeasureSpec.UNSPECIFIED && !(intrinsicWidth > intrinsicHeight && contentHeight > intrinsicHeight * minRatio)) {
                ratio = min(minRatio, maxRatio)
            }
            // scale down to fit, but never grow beyond 100%
            ratio = min(ratio, 1f)

            // Scaling is only visual, and the child is still measured at its intrinsic size below.
            mraidView.scaleX = ratio
            mraidView.scaleY = ratio

            // With ratio 0.875 a 320x50 ad reports 280x43, since toInt truncates 43.75.
            measuredWidth = (intrinsicWidth * ratio).toInt()
            measuredHeight = (intrinsicHeight * ratio).toInt()

            // Scale pivots on the child's centre by default, and shifting by half the size
            // difference (-20 for 320 to 280) moves the scaled content to the child's top-left.
            val translationX = (measuredWidth - intrinsicWidth) / 2f
            val translationY = (measuredHeight - intrinsicHeight) / 2f
            mraidView.translationX = translationX
            mraidView.translationY = translationY
            mraidView.measure(MeasureSpec.makeMeasureSpec(intrinsicWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(intrinsicHeight, MeasureSpec.EXACTLY))

            // Height wraps the scaled ad plus vertical padding, while width takes the full spec
            // size.
            val desiredHeight = measuredHeight + paddingTop + paddingBottom
            setMeasuredDimension(totalWidth, desiredHeight)
            return
        }
        // Pixel ads take the full spec size in both directions.
        setMeasuredDimension(totalWidth, totalHeight)
    }

    private var tracker: VendorVerificationSession? = null

    lateinit var adManager: AdManager2

    init {
        inflate(context, R.layout.homescreen_mraid_ad_item, this)
        // Full parent width and wrapped height by default.
        layoutParams = MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val disclaimerOuterPadding = resources.getDimensionPixelSize(R.dimen.spacing_20)
        val disclaimerPaddingHoriz = resources.getDimensionPixelSize(R.dimen.spacing_32)
        // Default padding around the ad; setAd clears it for pixel ads.
        setPadding(disclaimerPaddingHoriz, disclaimerOuterPadding, disclaimerPaddingHoriz, disclaimerOuterPadding)
    }
}
