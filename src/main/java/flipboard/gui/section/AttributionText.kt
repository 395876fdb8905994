package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.GradientDrawable
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/** The words that name an item where it is shown or kept. */
object AttributionText {
    /** A name for [item]'s image (its title), or [fallback] when it has none. */
    @JvmStatic
    fun imageTitle(item: FeedItem, fallback: String): String = item.strippedTitle?.takeIf { it.isNotBlank() } ?: fallback

    /** The item's title as plain text. */
    @JvmStatic
    fun getTitle(item: FeedItem): String? = item.strippedTitle

    /** The item's excerpt as plain text. */
    @JvmStatic
    fun getExcerpt(item: FeedItem): String? = item.strippedExcerptText

    /** Loads [name]'s avatar from [url] into [view] as a circle [size] across, in a ring [borderThickness] wide of [borderColor]. */
    @JvmStatic
    fun loadAvatar(context: Context, name: String?, url: String?, view: FLMediaView, size: Int, borderThickness: Int, borderColor: Int) {
        view.contentDescription = name
        view.setPadding(borderThickness, borderThickness, borderThickness, borderThickness)
        view.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(borderColor)
            setSize(size, size)
        }
        ImageLoader.with(context).circleCrop().placeholder(R.drawable.avatar_default).load(url).into(view)
    }
}

/** Where [item] comes from, as a line of text: its publisher, else its site; null when neither is known. */
fun buildAttributionText(section: Section?, item: FeedItem): String? =
    item.primaryItem.sectionLinks?.firstOrNull()?.title ?: item.primaryItem.sourceDomain
