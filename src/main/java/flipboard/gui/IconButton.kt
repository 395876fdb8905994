package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** A button that can show a progress text while its action runs; it takes no clicks meanwhile. */
class IconButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    private var textBeforeProgress: CharSequence? = null

    fun showProgress(progressText: CharSequence) {
        if (textBeforeProgress == null) textBeforeProgress = text
        text = progressText
        isClickable = false
    }

    fun hideProgress() {
        textBeforeProgress?.let { text = it }
        textBeforeProgress = null
        isClickable = true
    }

    fun setBackgroundTintColor(color: Int) {
        backgroundTintList = ColorStateList.valueOf(color)
    }
}
