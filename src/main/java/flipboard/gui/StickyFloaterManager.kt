/*
 * Keeps floater views pinned over a RecyclerView inside a FrameLayout, each tied to an anchor list
 * item. Every vertical scroll lays out every floater again from its anchor's top. Sticky floaters
 * are clamped at a clip line near the header, where they collapse instead of scrolling away. Child
 * attach and detach callbacks keep each anchor reference and adapter position current. A dismissal
 * stops a floater from sticking and animates it to its unclamped place. dispatchTouch splits each
 * gesture between the floater under the finger and the frame's first child.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import kotlin.math.roundToInt
import ui.ViewFade
import util.CollectionUtil
import util.ScreenUtil

class StickyFloaterManager(private val containerFrameLayout: FrameLayout, recyclerView: RecyclerView) {

	private val context = containerFrameLayout.context
	/**
	 * The frame's first child at construction time; every touch not claimed by a floater is sent
	 * to it.
	 */
	private val contentView = containerFrameLayout.getChildAt(0)
	/**
	 * The cast runs on first use, so the RecyclerView must have a LinearLayoutManager by the first
	 * scroll or layout.
	 */
	private val layoutManager by lazy { recyclerView.layoutManager as LinearLayoutManager }
	private val elevationShadowHeight = context.resources.getDimension(R.dimen.elevation_shadow_height)
	private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
	private val hitRect = Rect()
	/**
	 * A global switch, combined with each floater's own visible flag, when fading floaters in.
	 */
	private var floatersVisible = false
	private var touchingFloater = false
	private var lastTouchY = 0
	private var pressedFloaterView: View? = null
	/**
	 * Keyed by the value passed to addFloater, which must match the getID() of the
	 * StickyAttributes holder anchoring it.
	 */
	private val floaterInfos = mutableMapOf<Int, FloaterInfo>()
	/**
	 * The clip line: sticky floaters stop at this height minus their collapseDistance.
	 */
	var headerHeight: Float = 0f
	var onAnimationEnd: () -> Unit = {}

	private inner class FloaterInfo(val floater: Floater<out View>) {
		var anchorView: View? = null
		/**
		 * Starts at -1, which is RecyclerView.NO_POSITION, so layoutFloater keeps the floater
		 * hidden until its anchor attaches.
		 */
		var position: Int = -1
		var sticky = true
		var visible = false
		var offset = 0f
		var restingY = 0
		// Off-screen above or below when the anchor item is not in the visible range
		val targetY: Int
			get() = when {
				// Puts the floater ScreenUtil.getScreenHeight() above or below the screen, so the
				// clamp or the animation decides its place.
				position < layoutManager.findFirstVisibleItemPosition() -> -ScreenUtil.getScreenHeight()
				position > layoutManager.findLastVisibleItemPosition() -> ScreenUtil.getScreenHeight()
				else -> restingY
			}
	}

	init {
		recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				super.onScrolled(recyclerView, dx, dy)
				// Horizontal-only scrolls leave anchor tops unchanged, so no layout is needed.
				if (dy != 0) {
					for ((_, floaterInfo) in floaterInfos) {
						layoutFloater(floaterInfo)
					}
				}
			}
		})

		recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
			override fun onChildViewDetachedFromWindow(view: View) {
				(recyclerView.getChildViewHolder(view) as? StickyAttributes)?.let {
					// Keeps the last restingY, because layoutFloater only refreshes it while an
					// anchor is attached.
					floaterInfos[it.getID()]?.anchorView = null
				}
			}

			override fun onChildViewAttachedToWindow(view: View) {
				val holder = recyclerView.getChildViewHolder(view)
				(holder as? StickyAttributes)?.let {
					floaterInfos[it.getID()]?.apply {
						anchorView = holder.itemView
						position = holder.bindingAdapterPosition
					}
				}
			}
		})
	}

	private val dismissListener = object : FloaterDismissListener {
		override fun onFloaterDismissed(id: Int) {
			val floaterInfo = floaterInfos[id] ?: return
			val floater = floaterInfo.floater
			val view = floater.view
			val initialOffset = floaterInfo.offset
			// Stops layoutFloater from clamping this floater, so later scrolls carry it with its
			// anchor.
			floaterInfo.sticky = false
			view.animate().setDuration(300L)
			.translationY((floaterInfo.targetY - view.top).toFloat())
			.setUpdateListener {
				// Collapse offset decays linearly to zero, e.g. an initial 0.6 is 0.3 at half the
				// animation.
				floaterInfo.offset = initialOffset * (1f - it.animatedFraction)
				floater.setCollapseProgress(floaterInfo.offset)
			}
			.setListener(object : AnimatorListenerAdapter() {
				override fun onAnimationEnd(animation: Animator) {
					view.elevation = 0f
					// Example: height 100 and header 120 hide the view once translationY is 20 or
					// less, meaning it ended up mostly behind the header.
					if (view.translationY <= -view.height + headerHeight) {
						ViewFade.fade(view, false)
						view.visibility = View.INVISIBLE
					}
					onAnimationEnd()
				}
			}).start()
		}
	}

	fun addFloater(floater: Floater<out View>, position: Int) {
		// Replacing a key first removes the old view, so two views never share one entry.
		if (floaterInfos.containsKey(position)) {
			removeFloater(position)
		}
		val floaterInfo = FloaterInfo(floater)
		floaterInfos[position] = floaterInfo
		// Added after the content child, so floaters draw above it.
		containerFrameLayout.addView(floater.view)
		floater.setOnFloaterDismissListener(dismissListener)
		layoutFloater(floaterInfo)
	}

	private fun cancelTouch(view: View, ev: MotionEvent) {
		val cancelEvent = MotionEvent.obtain(ev)
		cancelEvent.action = MotionEvent.ACTION_CANCEL
		view.dispatchTouchEvent(cancelEvent)
		cancelEvent.recycle()
	}

	private fun dispatchToView(view: View, ev: MotionEvent): Boolean {
		// Shifts the event into the view's coordinates and back, because the same event object is
		// then reused for the content view.
		ev.offsetLocation(-view.x, -view.y)
		val dispatch = view.dispatchTouchEvent(ev)
		ev.offsetLocation(view.x, view.y)
		return dispatch
	}

	// A touch that starts on a floater goes to it as well as to the content view,
	// until the finger moves beyond the touch slop.
	fun dispatchTouch(ev: MotionEvent): Boolean {
		var dispatch = true
		val x = ev.x.roundToInt()
		val y = ev.y.roundToInt()
		// Hit-testing uses each floater's current bounds, and isTouchInside counts only VISIBLE
		// views.
		val touchedView = floaterInfos.values.find { isTouchInside(it.floater.view, x, y) }?.floater?.view

		when (ev.actionMasked) {
			MotionEvent.ACTION_DOWN -> {
				touchingFloater = touchedView != null
				pressedFloaterView = touchedView
				if (touchingFloater) {
					lastTouchY = y
					touchedView?.let { dispatchToView(it, ev) }
				}
				// The content view sees every DOWN, so it can still start a scroll.
				dispatch = dispatchToView(contentView, ev)
			}

			MotionEvent.ACTION_UP -> {
				when {
					// The floater pressed at DOWN gets the tap if the finger is still on it; the
					// content gets a cancel instead.
					touchingFloater && isTouchInside(pressedFloaterView, x, y) -> {
						pressedFloaterView?.let { dispatchToView(it, ev) }
						cancelTouch(contentView, ev)
					}

					else -> {
						if (touchingFloater) {
							pressedFloaterView?.let { cancelTouch(it, ev) }
						}
						dispatch = dispatchToView(contentView, ev)
					}
				}
			}

			MotionEvent.ACTION_MOVE -> {
				// Example: with touchSlop 8, a DOWN at y 100 and a MOVE at 108 turn the gesture
				// into a scroll, and the floater is cancelled.
				if (touchingFloater && Math.abs(y - lastTouchY) >= touchSlop) {
					touchingFloater = false
					pressedFloaterView?.let { cancelTouch(it, ev) }
				}
				dispatch = dispatchToView(contentView, ev)
			}

			else -> dispatch = dispatchToView(contentView, ev)
		}

		return dispatch
	}

	private fun isTouchInside(view: View?, x: Int, y: Int): Boolean {
		return when {
			view != null && view.visibility == View.VISIBLE -> {
				view.getHitRect(hitRect)
				hitRect.contains(x, y)
			}
			else -> false
		}
	}

	private fun layoutFloater(floaterInfo: FloaterInfo) {
		val floater = floaterInfo.floater
		val view = floater.view
		val position = floaterInfo.position
		val anchorView = floaterInfo.anchorView
		if (anchorView != null) {
			floaterInfo.restingY = anchorView.top
		}
		// A non-sticky floater also needs its position at or after the first visible one to be shown.
		if (position != RecyclerView.NO_POSITION &&
		position <= layoutManager.findLastVisibleItemPosition() &&
		(position >= layoutManager.findFirstVisibleItemPosition() || floaterInfo.sticky)) {
			val headerHeight = headerHeight
			// Example: header 120 and collapseDistance 40 give a clip line of 80.
			val clipHeight = headerHeight - floater.collapseDistance
			val floaterTranslationY = (floaterInfo.targetY - view.top).toFloat()
			view.translationY = when {
				// A sticky floater whose target is above the clip line is held at it. A target of
				// 30 becomes 80, a target of 200 stays.
				floaterInfo.sticky -> floaterTranslationY.coerceAtLeast(clipHeight)
				else -> floaterTranslationY
			}
			if (floaterInfo.sticky) {
				// Fed the translation capped at the header height, together with the header height
				// and the clip line.
				floaterInfo.offset = CollectionUtil.fraction(view.translationY.coerceAtMost(headerHeight), headerHeight, clipHeight)
				floater.setCollapseProgress(floaterInfo.offset)
			}
			// Only a floater pinned exactly at the clip line gets the shadow elevation.
			view.elevation = if (floaterInfo.sticky && view.translationY == clipHeight) {
				elevationShadowHeight
			} else {
				0f
			}
			// Layout marks the floater visible, but it fades in only while setFloatersVisible last
			// passed true.
			ViewFade.fade(view, floatersVisible)
			floaterInfo.visible = true
			view.visibility = View.VISIBLE
		} else {
			// hidden
			ViewFade.fade(view, false)
			floaterInfo.visible = false
			view.visibility = View.INVISIBLE
		}
	}

	fun removeAllFloaters() {
		// Iterates over a copy, because removeFloater mutates the map.
		floaterInfos.toMap().forEach {
			removeFloater(it.key)
		}
	}

	fun removeFloater(position: Int) {
		floaterInfos[position]?.let {
			val floater = it.floater
			// Detaching the listener stops a later dismissal from this floater from reaching this
			// manager.
			floater.setOnFloaterDismissListener(null)
			val view = floater.view
			ViewFade.fade(view, false)
			containerFrameLayout.removeView(view)
		}
		floaterInfos.remove(position)
	}

	fun setFloatersVisible(visible: Boolean) {
		for ((_, floaterInfo) in floaterInfos) {
			// A floater that layout has hidden stays faded out even when visible is true.
			ViewFade.fade(floaterInfo.floater.view, visible && floaterInfo.visible)
		}
		floatersVisible = visible
	}
}
