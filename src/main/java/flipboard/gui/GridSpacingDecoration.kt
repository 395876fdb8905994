package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R

/** Even space around the tiles of a grid of [columns] columns: the item space between tiles and at the edges. */
class GridSpacingDecoration(context: Context, private val columns: Int) : RecyclerView.ItemDecoration() {
    private val space = context.resources.getDimensionPixelSize(R.dimen.item_space)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val column = parent.getChildAdapterPosition(view) % columns
        // each column gives up the same width: the edges get a whole space, the gaps between two tiles one space in all
        outRect.set(space - column * space / columns, if (parent.getChildAdapterPosition(view) < columns) space else 0, (column + 1) * space / columns, space)
    }
}
