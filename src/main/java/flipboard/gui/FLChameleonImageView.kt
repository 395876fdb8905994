package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import flipboard.core.R

/** An icon button that takes the colour of what it lies on: grey on the page, white over an image. */
class FLChameleonImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    init {
        setInverted(false)
    }

    fun setInverted(inverted: Boolean) {
        imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, if (inverted) R.color.white else R.color.grey_text_attribution))
    }
}
