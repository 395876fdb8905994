package flipboard.gui

/** Told when a floater asks to be dismissed; [id] is the position it was added at. */
interface FloaterDismissListener {
    fun onFloaterDismissed(id: Int)
}
