/*
 * Menu rows are either a title, given as a string resource, or a section toggle that carries
 * whether that section is a favorite.
 */
package flipboard.gui.board

import androidx.annotation.StringRes
import flipboard.service.Section

internal sealed class SectionMenuItem {
    internal class TitleMenuItem(@get:StringRes val titleRes: Int) : SectionMenuItem()

    internal class SectionToggleItem(val section: Section, val isFavorite: Boolean) : SectionMenuItem()
}
