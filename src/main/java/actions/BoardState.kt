package actions

/**
 * A board's state, as `gui/board/BoardItem` keeps it; no file names its members.
 */
class BoardState
