package flipboard.preference

import android.content.Context
import android.view.ViewGroup
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

/**
 * Preference category which allows removing the margins when it has no title.
 */
class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {

    /**
     * Off by default, so categories keep their margins unless setRemoveEmptyMargins(true) is
     * called.
     */
    private var removeEmptyMargins = false

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Remove the layout margins of a category without a title
        if (removeEmptyMargins) {
            val titleSequence = this.title
            // Titles that are only whitespace count as empty.
            if (titleSequence == null || titleSequence.isBlank()) {
                holder.itemView.run {
                    // The item view's layout params must be MarginLayoutParams, or this cast
                    // throws.
                    val lp = layoutParams as ViewGroup.MarginLayoutParams
                    lp.setMargins(0, 0, 0, 0)
                    layoutParams = lp
                }
            }
        }
    }

    fun setRemoveEmptyMargins(removeEmptyMargins: Boolean) {
        this.removeEmptyMargins = removeEmptyMargins
    }
}
