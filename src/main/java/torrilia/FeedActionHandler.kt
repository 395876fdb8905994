package torrilia

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.gui.section.ItemLinkOpener

/**
 * What the rows of a section's list do to [section]: load its next page, remove an item, open a
 * link. [reference] names where the rows are shown ("media_player").
 */
class FeedActionHandler(
    private val activity: FlipboardActivity,
    private val parent: Any?,
    private val section: Section,
    private val item: FeedItem?,
    private val parentView: View?,
    private val viewHolder: RecyclerView.ViewHolder?,
    private val reference: String,
    private val extras: Bundle?,
) {
    fun loadMore() = SectionLoader.load(section, false, true)

    /** Removes [item] from the section's feed. */
    fun removeItem(item: FeedItem) = section.hideItem(item)

    /** Opens the section of [link] in the section screen. */
    fun openLink(link: FeedSectionLink) = ItemLinkOpener.fromLink(link).open(activity, reference)
}
