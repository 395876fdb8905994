package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.model.FeedItem
import flipboard.service.Section

/** The line under an item's title on tablets: who posted it. */
class AttributionTablet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLStaticTextView(context, attrs) {

    fun bind(section: Section?, item: FeedItem) {
        val primary = item.primaryItem
        text = primary.authorDisplayName ?: primary.sourceDomain
    }

    /** White over an image, grey on the page. */
    fun setInverted(inverted: Boolean) {
        setTextColor(ContextCompat.getColor(context, if (inverted) R.color.white else R.color.grey_text_attribution))
    }
}
