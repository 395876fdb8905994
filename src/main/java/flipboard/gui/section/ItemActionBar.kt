/*
 * Stacks a comment-box icon above a dark action bar and routes that bar's taps to Actions. bind
 * sets the like state and replaces both listeners, so a recycled bar acts only for the last item
 * bound. Each tap builds a fresh ActionContext from the item view's activity, with "layout" as the
 * usage source.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import uiutil.getActivity

/** The bar under a feed item: a comment box drawn over the item's actions (like, comment, flip, share of [CoreActionsBar]). */
class ItemActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val commentBoxDecorationView = ImageView(context).apply { setImageResource(R.drawable.ic_blnc_comment) }
    private val actions = CoreActionsBar(context)

    init {
        orientation = VERTICAL
        addView(commentBoxDecorationView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(actions, LayoutParams(LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.item_action_bar_height)))
        actions.setBackgroundAlwaysDark(true)
    }

    fun setShowCommentBoxDecoration(show: Boolean) {
        commentBoxDecorationView.visibility = if (show) VISIBLE else GONE
    }

    /** Takes [item]'s actions in [section]; [itemView] is the item's view in the feed. */
    fun bind(section: Section?, item: FeedItem, itemView: View) {
        // This state decides each later like tap: inactive gives actionTaken true and a like,
        // active gives false and an unlike.
        actions.coreActionStates.like.setActive(item.isLiked)
        actions.setOnCoreActionClick { type, actionTaken ->
            val context = ActionContext(getActivity(itemView), section, "layout")
            when (type) {
                // Both branches end in the same like toggle; unlike only repackages the item.
                CoreActionType.LIKE -> if (actionTaken) Actions.like(context, ItemActions.ItemActionArgs(item)) else Actions.unlike(context, LikeActions.UnlikeActionArgs(item, itemView))
                CoreActionType.COMMENT -> Actions.showComments(context, ItemActions.ItemActionArgs(item))
                CoreActionType.FLIP -> Actions.flipItem(context, ItemActions.ItemActionArgs(item))
                CoreActionType.SHARE -> Actions.share(context, ShareActions.Args(item))
                else -> Unit
            }
        }
        // The returned value tells the bar whether a long press was taken: true for the like,
        // comment and flip counts, false for the rest.
        actions.setOnCoreActionCountClick { type -> Actions.showCommentary(ActionContext(getActivity(itemView), section, "layout"), ItemActions.ItemActionArgs(item), type) }
    }
}
