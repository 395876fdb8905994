package toc

import flipboard.model.Magazine
import flipboard.model.TocSection

/** A cell of a grid of magazine tiles (MagazineTileView): a header, the "create" cell, a magazine or a section. */
sealed class MagazineGridItem {
    object HeaderItem : MagazineGridItem()

    object CreateItem : MagazineGridItem()

    class MagazineItem(val magazine: Magazine) : MagazineGridItem()

    class SectionItem(val section: TocSection) : MagazineGridItem()
}
