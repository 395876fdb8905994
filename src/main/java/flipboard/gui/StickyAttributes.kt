package flipboard.gui

/** A feed row that a floater is anchored to; [getID] is the position the floater was added at. */
interface StickyAttributes {
    fun getID(): Int
}
