package flipboard.gui

import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

/** A colour of this view's context, read on first use. */
fun View.lazyColor(@ColorRes id: Int): Lazy<Int> = lazy { ContextCompat.getColor(context, id) }

/** A dimension in whole pixels (rounded down), read on first use. */
fun View.lazyDimen(@DimenRes id: Int): Lazy<Int> = lazy { resources.getDimensionPixelOffset(id) }

/** A dimension in whole pixels (rounded, at least one), read on first use. */
fun View.lazyDimenPixelSize(@DimenRes id: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(id) }

fun applyMargins(params: ViewGroup.MarginLayoutParams, left: Int, top: Int, right: Int, bottom: Int) = params.setMargins(left, top, right, bottom)
