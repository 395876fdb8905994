/*
 * Sets horizontal item offsets for a RecyclerView so that the first and last items get edgeSpace
 * on their outer side and every inner side gets half of horizontalSpace.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Uniform horizontal spacing between items and a separate space at the edges
 */
class EdgeSpacingDecoration(horizontalSpace: Int, private val edgeSpace: Int = horizontalSpace) : RecyclerView.ItemDecoration() {
    /**
     * Each item takes half on each inner side, so two neighbours add up to the full gap:
     * horizontalSpace 16 gives 8 + 8.
     */
    private val itemSpacing: Int = horizontalSpace / 2

    override fun getItemOffsets(outRect: Rect,
                                view: View,
                                parent: RecyclerView,
                                state: RecyclerView.State) {
        val adapter = parent.adapter
        if (adapter != null) {
            val position = parent.getChildAdapterPosition(view)
            // A view with no adapter position matches the last-item branch only when the adapter
            // is empty.
            when (position) {
                0 -> {
                    outRect.set(edgeSpace, 0, itemSpacing, 0)
                }
                adapter.itemCount - 1 -> {
                    outRect.set(itemSpacing, 0, edgeSpace, 0)
                }
                else -> {
                    outRect.set(itemSpacing, 0, itemSpacing, 0)
                }
            }
        }
    }
}
