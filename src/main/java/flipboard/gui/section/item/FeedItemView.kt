package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

/** A view that shows one item of a section's feed. */
interface FeedItemView {
    /** The item last bound. */
    val item: FeedItem?

    fun getView(): View

    /** Shows [item] of [section], whose items are opened through [parent]. */
    fun bindItem(section: Section?, parent: Section?, item: FeedItem?)

    /** Hands the view the height that overlaps its top; true when the view keeps clear of it itself. */
    fun setTopInset(inset: Int): Boolean

    fun isCollapsible(): Boolean = false

    fun isFullBleed(): Boolean = false
}
