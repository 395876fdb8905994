/*
 * Binds a CurrentVideoItem into the header row of the video player list: title, a description that
 * can be expanded, and a publisher line with avatar. bind passes the entry to ItemBinder, fills
 * the text views and collapses the row. It then posts a layout check that reveals the expand
 * toggle only when the collapsed description is cut off. Each click on the toggle flips the
 * expanded flag, which sets the line limits on the title and description and rotates the icon.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import torrilia.FeedActionHandler
import feed.SectionLinkBuilder
import torrilia.SectionLinkText
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import items.ItemBinder
import extensions.nullIfBlank
import util.CollectionUtil
import util.setTextOrGone
import video.PaidVideoItem

class CurrentVideoInfoViewHolder(
    parent: ViewGroup,
    private val actionHandler: FeedActionHandler
) : BaseViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.tv_player_current_video_info, parent, false
    )
) {
    private val titleView = itemView.findViewById<TextView>(R.id.tv_video_title)
    private val descriptionView = itemView.findViewById<TextView>(R.id.tv_video_description)
    private val expandCollapseContainer = itemView.findViewById<View>(R.id.tv_video_description_expand_collapse_container)
    private val expandCollapseIcon = itemView.findViewById<View>(R.id.tv_video_description_expand_collapse_icon)
    private val publisherAvatar = itemView.findViewById<FLMediaView>(R.id.tv_video_publisher_avatar)
    private val publisherNameView = itemView.findViewById<TextView>(R.id.tv_video_publisher_name)
    private val itemBinder = ItemBinder(itemView, actionHandler, showRemoveButton = true, showElapsedTime = false)
    /**
     * Holds the current toggle state so each click inverts it; every bind resets it to false.
     */
    private var expanded = false

    init {
        expandCollapseContainer.setOnClickListener { onExpandClick() }
    }

    private fun onExpandClick() {
        setExpanded(!expanded)
    }

    /**
     * Shows the expand/collapse toggle only when the last line of the description is ellipsized.
     * Needs a finished layout, so it is posted after binding.
     */
    private fun updateExpandVisibility() {
        // The layout is null before the view has been laid out; the toggle then keeps the GONE
        // visibility that bind has just set.
        val layout = descriptionView.layout
        if (layout != null) {
            val lineCount = layout.lineCount
            // Only the last line is checked for ellipsized characters; a layout with zero lines
            // counts as not cut off.
            val hasEllipsis = lineCount > 0 && layout.getEllipsisCount(lineCount - 1) > 0
            expandCollapseContainer.visibility = if (hasEllipsis) View.VISIBLE else View.GONE
        }
    }

    private fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        if (expanded) {
            titleView.maxLines = Integer.MAX_VALUE
            descriptionView.maxLines = Integer.MAX_VALUE
            expandCollapseIcon.rotation = 180f
        } else {
            // Collapsed limits are 4 title lines and 2 description lines, and the posted
            // visibility check measures against them.
            titleView.maxLines = 4
            descriptionView.maxLines = 2
            expandCollapseIcon.rotation = 0f
        }
    }

    override fun bind(item: ViewItem) {
        if (item is CurrentVideoItem) {
            val videoItem = item.videoItem
            itemBinder.bind(videoItem)

            val context = itemView.context
            titleView.text = videoItem.title
            // Hidden until the posted check decides, so a recycled row never shows a toggle left
            // over from its previous item.
            expandCollapseContainer.visibility = View.GONE
            var description = videoItem.description
            // A description equal to the title is dropped, so the same text is not shown twice and
            // the description view is hidden.
            if (description == videoItem.title) {
                description = null
            }
            var descriptionText: CharSequence? = null
            if (description != null) {
                descriptionText = SectionLinkText.format(
                    description, null,
                    CollectionUtil.resolveThemeColor(context, R.attr.textSecondary),
                    FlipboardManager.instance.typeface
                )
            }
            setTextOrGone(descriptionView, descriptionText)
            // Collapse before measuring, so the posted check sees the 2-line limit and not the
            // limits of a row that was previously expanded.
            setExpanded(false)
            // post defers the check to a later turn of the UI thread's queue, so it reads the
            // layout built for the new text.
            descriptionView.post { updateExpandVisibility() }

            val sectionLink = videoItem.sectionLink
            if (sectionLink != null) {
                if (sectionLink.image != null) {
                    publisherAvatar.visibility = View.VISIBLE
                    ImageLoader.with(context)
                        .load(sectionLink.image)
                        .placeholder(R.drawable.avatar_default)
                        .circleCrop()
                        .into(publisherAvatar)
                } else {
                    publisherAvatar.visibility = View.GONE
                }
                // Uses the section link's name if it is not blank, then the author if it is not
                // blank, and null otherwise.
                val name = sectionLink.name?.nullIfBlank()
                    ?: videoItem.author?.nullIfBlank()
                publisherNameView.text = SectionLinkBuilder.buildText(
                    context,
                    sectionLink,
                    name,
                    videoItem.price.itemPrice,
                    CollectionUtil.resolveThemeColor(context, R.attr.textTertiary),
                    FlipboardManager.instance.boldTypeface,
                    videoItem is PaidVideoItem,
                    videoItem.isSponsored
                ) { link ->
                    actionHandler.openLink(link)
                }
                // A red bolt appears at the start only when quality is exactly "high"; 0 clears
                // the drawable.
                publisherNameView.setCompoundDrawablesWithIntrinsicBounds(
                    if (videoItem.quality == "high") R.drawable.ic_redbolt else 0,
                    0, 0, 0
                )
            } else {
                // Without a section link, every publisher field is cleared so that a recycled row
                // keeps nothing from its previous item.
                publisherAvatar.visibility = View.GONE
                publisherNameView.text = null
                publisherNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        }
    }
}
