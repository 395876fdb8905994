/*
 * Renders table-of-contents sections as a grid of magazine tiles in a RecyclerView that callers
 * place in their layout. setSections replaces the whole backing list and redraws it. Each tile
 * holder keeps the item it last bound, so its click and long-click listeners report that section.
 * The column count is fixed once, at construction, from the available width.
 */
package toc

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.MagazineTileView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager

/**
 * Shows sections as a grid of magazine tiles and reports taps through onClickSection, long presses
 * through onLongClickSection.
 */
class TocSectionGrid(context: Context, private val onClickSection: (TocSection) -> Unit, private val onLongClickSection: (TocSection) -> Unit) {

    val recyclerView = RecyclerView(context)

    private val sections = mutableListOf<TocSectionItem>()
    private val adapter = TocSectionAdapter()

    init {
        val isTablet = FlipboardManager.instance.isTablet
        // Tablets size the grid to the side panel's profile_width, phones to the full screen
        // width. For example, 1080 px over a 300 px minimum tile gives 1080 / 300 = 3 columns, and
        // the remainder is dropped.
        val sideNavWidth = if (isTablet) {
            context.resources.getDimensionPixelSize(R.dimen.profile_width)
        } else {
            context.resources.displayMetrics.widthPixels
        }
        val minTileWidth = context.resources.getDimensionPixelSize(R.dimen.tile_min_width)
        val numberColumns = sideNavWidth / minTileWidth
        val manager = GridLayoutManager(context, numberColumns)
        recyclerView.layoutManager = manager
        recyclerView.addItemDecoration(GridSpacingDecoration(context, numberColumns))
        recyclerView.adapter = adapter
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    fun setSections(tocSections: List<TocSection>) {
        // Clearing, refilling and calling notifyDataSetChanged rebinds every visible tile; no
        // per-item change is reported.
        sections.clear()
        sections.addAll(tocSections.map { TocSectionItem(it) })
        adapter.notifyDataSetChanged()
    }

    private inner class TocSectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TocTileHolder) {
                holder.bind(sections[position], position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return TocTileHolder(parent)
        }

        override fun getItemCount(): Int {
            return sections.size
        }
    }

    private inner class TocTileHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {
        private val tileView = itemView as MagazineTileView
        private lateinit var item: TocSectionItem

        init {
            // The listeners are set once per holder and read item when the event fires, so a
            // recycled holder reports whichever section it was bound to last.
            tileView.setOnClickListener {
                onClickSection(item.section)
            }
            tileView.setOnLongClickListener {
                onLongClickSection(item.section)
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }

        fun bind(item: TocSectionItem, position: Int) {
            this.item = item
            // Placeholder colors cycle by position
            val placeholderValue = SectionActions.placeholderColors[
                    position % SectionActions.placeholderColors.size
            ]
            tileView.bindTocSection(item.section, placeholderValue)
        }
    }
}
