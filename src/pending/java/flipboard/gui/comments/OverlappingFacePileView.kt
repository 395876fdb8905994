package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLViewGroup
import flipboard.gui.lazyDimen
import flipboard.gui.section.AttributionText
import flipboard.gui.LazyDelegate

/**
 * A horizontal view group that shows a row of overlapping avatars.
 */
class OverlappingFacePileView(context: Context, attrs: AttributeSet) : FLViewGroup(context, attrs) {
    // Both sizes start from their dimension resources until set
    var avatarSize: Int by LazyDelegate { _, _ ->
        resources.getDimensionPixelSize(R.dimen.facepile_avatar_size)
    }
    private var avatarOverlap: Int by LazyDelegate { _, _ ->
        resources.getDimensionPixelSize(R.dimen.facepile_overlap)
    }

    /**
     * Horizontal step between the left edges of neighbouring avatars. For example, size 32 and
     * overlap 8 give a step of 24.
     */
    private val avatarSpacing
        get() = avatarSize - avatarOverlap

    private val borderThicknessPx by lazyDimen(R.dimen.facepile_border_thickness)
    var facePileBorderColor: Int = Color.WHITE
    private var facePileList: List<FacePileItem> = emptyList()
    private val faceViews = ArrayList<FLMediaView>()

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var offset = paddingLeft
        val top = paddingTop
        // Child positions are relative to this view, so the bottom edge comes from the view's own
        // height rather than from b.
        val bottom = b - t - paddingBottom
        for (view in faceViews) {
            if (view.visibility != GONE) {
                FLViewGroup.layoutInline(view, offset, top, bottom, Gravity.CENTER)
                // Only shown avatars advance the offset, so hidden ones leave no gap.
                offset += avatarSpacing
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val horizontalPadding = paddingLeft + paddingRight
        val contentWidth = (View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding).coerceAtLeast(0)
        // Counts the avatars whose full width fits. For example, content width 200, size 32 and
        // overlap 8 give (200 - 8) / 24 = 8, and 32 + 24 * 7 = 200. Assumes the overlap is smaller
        // than the size, so the step stays positive.
        val maxFitAvatarsInView = (contentWidth - avatarOverlap) / avatarSpacing
        // Avatars that don't fit into the available width are hidden
        for ((index, faceView) in faceViews.withIndex()) {
            // Views hidden here stay GONE until setFacePileList makes them visible again.
            if (index >= maxFitAvatarsInView) {
                faceView.visibility = GONE
            }
            if (faceView.visibility != GONE) {
                measureChildView(faceView, widthMeasureSpec, heightMeasureSpec)
            }
        }

        var size = faceViews.size.coerceAtMost(maxFitAvatarsInView)
        // Total width is one full avatar plus one step per further avatar. Three avatars of 32
        // with step 24 give 32 + 48 = 80.
        size = avatarSize + avatarSpacing * (size - 1)
        // Height is always one avatar plus vertical padding, whatever the height spec.
        setMeasuredDimension(size + horizontalPadding, avatarSize + paddingTop + paddingBottom)
    }

    fun setFacePileList(list: List<FacePileItem>) {
        facePileList = list

        // Only missing views are created; views beyond the new count are hidden below
        val visibleViewCount = list.size.coerceAtMost(DEFAULT_AVATAR_COUNT)
        // When delta is zero or negative no views are created. Surplus views are kept and hidden
        // rather than removed.
        val delta = visibleViewCount - faceViews.size
        for (i in 0 until delta) {
            FLMediaView(context).apply {
                layoutParams = ViewGroup.MarginLayoutParams(avatarSize, avatarSize)
                faceViews.add(this)
                this@OverlappingFacePileView.addView(this)
            }
        }
        faceViews.forEachIndexed { i, view ->
            if (i < visibleViewCount) {
                // Also resets views that an earlier measure pass hid.
                view.visibility = VISIBLE
                facePileList[i].let { facePileItem ->
                    AttributionText.loadAvatar(context, facePileItem.displayName,
                            facePileItem.displayUrl, view, avatarSize, borderThicknessPx, facePileBorderColor
                    )
                }
            } else {
                view.visibility = GONE
            }
        }
        requestLayout()
    }

    class FacePileItem(val displayName: String, val displayUrl: String?)

    companion object {
        private const val DEFAULT_AVATAR_COUNT = 20
    }
}
