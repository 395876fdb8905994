package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** Shows an image of an item, an author or a section; [flipboard.util.ImageLoader] loads it from its URL. */
open class FLMediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    /** Drops the image shown, before another loads. */
    fun reset() = setImageDrawable(null)
}
