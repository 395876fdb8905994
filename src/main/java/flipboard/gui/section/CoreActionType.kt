package flipboard.gui.section

/** The actions of an item's action bar. */
enum class CoreActionType {
    LIKE, COMMENT, FLIP, SHARE, EXTERNAL_REPOST, MASTODON_BOOST
}
