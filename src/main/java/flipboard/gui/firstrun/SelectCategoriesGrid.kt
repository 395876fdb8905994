package flipboard.gui.firstrun

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.model.FirstRunSection
import flipboard.service.FlipboardManager

/** The first launch's grid of category tiles; each tile carries its section as its tag and shows whether it is picked. */
class SelectCategoriesGrid(context: Context, sections: List<FirstRunSection>, onClickTile: View.OnClickListener) : GridLayout(context) {
    init {
        columnCount = 2
        val inflater = LayoutInflater.from(context)
        for (section in sections) {
            val tile = inflater.inflate(R.layout.first_run_tile, this, false)
            tile.tag = section
            tile.setOnClickListener(onClickTile)
            show(context as Activity, tile, tile.findViewById(R.id.first_run_tile_title), section, section in FlipboardManager.instance.selectedSections)
            addView(tile)
        }
    }

    companion object {
        /** Shows the tile of [section] as picked or not. */
        @JvmStatic
        fun show(activity: Activity, tile: View, title: FLStaticTextView, section: FirstRunSection, selected: Boolean) {
            tile.isSelected = selected
            title.text = if (selected) activity.getString(R.string.first_run_tile_selected, section.title) else section.title
        }
    }
}
