// Stand-in for the app maker's own bottom-sheet library (com.flipboard.bottomsheet), which no
// registry serves: the members the app calls. The layout holds the screen's content; a sheet view
// shown in it sits at the bottom, raised to the peek height, over a dimmed content, until it is
// dismissed (a tap on the dimmed content dismisses it too). Listeners hear each state change.
package com.flipboard.bottomsheet

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

open class BottomSheetLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    enum class State { HIDDEN, PREPARING, PEEKED, EXPANDED }

    fun interface OnSheetStateChangeListener {
        fun onSheetStateChanged(state: State)
    }

    /** Moves the sheet view as the sheet is dragged: how far it is up, its full and its peeked height. */
    fun interface ViewTransformer {
        fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View)
    }

    private val listeners = mutableListOf<OnSheetStateChangeListener>()
    private var peekSheetTranslation = 0f
    private var shouldDimContentView = false
    private val dim = View(context).apply {
        setBackgroundColor(Color.argb(0x80, 0, 0, 0))
        setOnClickListener { dismissSheet() }
    }

    var sheetView: View? = null
        private set

    var state = State.HIDDEN
        private set(value) {
            field = value
            listeners.toList().forEach { it.onSheetStateChanged(value) }
        }

    fun setPeekSheetTranslation(translation: Float) {
        peekSheetTranslation = translation
    }

    fun setShouldDimContentView(dim: Boolean) {
        shouldDimContentView = dim
    }

    fun showWithSheetView(view: View) = showWithSheetView(view, null)

    fun showWithSheetView(view: View, transformer: ViewTransformer?) {
        sheetView?.let { removeView(it) }
        state = State.PREPARING
        if (shouldDimContentView) addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val params = view.layoutParams as? LayoutParams ?: LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        if (peekSheetTranslation > 0) params.height = peekSheetTranslation.toInt()
        addView(view, params)
        sheetView = view
        state = State.PEEKED
        transformer?.transformView(peekSheetTranslation, height.toFloat(), peekSheetTranslation, this, view)
    }

    fun dismissSheet() {
        val view = sheetView ?: return
        removeView(view)
        removeView(dim)
        sheetView = null
        state = State.HIDDEN
    }

    fun isSheetShowing() = sheetView != null

    fun addOnSheetStateChangeListener(listener: OnSheetStateChangeListener) {
        listeners += listener
    }

    fun removeOnSheetStateChangeListener(listener: OnSheetStateChangeListener) {
        listeners -= listener
    }
}
