/*
 * Sealed base for the video list's view holders; each subclass binds one ViewItem.
 */
package flipboard.activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView

sealed class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(item: ViewItem)
}
