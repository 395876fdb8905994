package toc

import flipboard.model.TocSection

/** A tile of the table of contents: the section it shows. */
class TocSectionItem(val section: TocSection)
