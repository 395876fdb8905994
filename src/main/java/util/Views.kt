package util

import android.view.View
import android.widget.TextView

/** Shows [text] in [view], or hides the view when there is no text. */
fun setTextOrGone(view: TextView, text: CharSequence?) {
    view.text = text
    view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}

/** Where this value lies from [min] (0) to [max] (1). */
fun Float.normalize(min: Float, max: Float): Float = (this - min) / (max - min)
