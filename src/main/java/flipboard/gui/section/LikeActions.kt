package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

object LikeActions {
    /** Taking back the like of [item]; [anchorView] is where its feedback shows. */
    class UnlikeActionArgs(val item: FeedItem, val anchorView: View?)
}
