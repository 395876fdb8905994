/*
 * Board list entries are either one creator entry or a section entry, each with a reassignable
 * index and a toString label for logging or debugging.
 */
package flipboard.gui.board

import actions.BoardState
import flipboard.service.Section

/**
 * Index is a var, so an item's position can be updated in place without recreating it.
 */
sealed class BoardItem(var index: Int) {
    class CreatorItem(index: Int) : BoardItem(index) {
        override fun toString() = "CREATOR"
    }

    class SectionBoardItem(index: Int, val section: Section) : BoardItem(index) {
        var state: BoardState? = null
        override fun toString(): String {
            return section.title + " : " + section.sectionId
        }
    }

}
