package flipboard.gui.section

import com.flipboard.commentary.CommentaryPresenter
import commentary.CommentTab
import flipboard.activities.CommentsActivity
import flipboard.service.Section
import flipboard.util.SocialActions

/**
 * The item actions that the item screens' buttons take: liking, sharing and flipping are the social
 * actions', the comments the comments screen's. The flip composer and a boost open the
 * flip: an item at the target's service, a URL as a shared link.
 */
object Actions {
    private fun sectionOf(context: ActionContext, args: ItemActions.ItemActionArgs) = context.section ?: Section(args.item)

    fun like(context: ActionContext, args: ItemActions.ItemActionArgs) =
        SocialActions.toggleLike(args.item, context.activity, sectionOf(context, args), context.usageSourceNavFrom)

    fun unlike(context: ActionContext, args: LikeActions.UnlikeActionArgs) = like(context, ItemActions.ItemActionArgs(args.item))

    fun share(context: ActionContext, args: ShareActions.Args) =
        SocialActions.shareItem(context.activity, args.item, context.section, context.usageSourceNavFrom)

    fun showComments(context: ActionContext, args: ItemActions.ItemActionArgs) = context.activity.startActivity(
        CommentsActivity.createIntent(context.activity, sectionOf(context, args), args.item, context.usageSourceNavFrom, false))

    /** A tap on the likes, comments or flips count opens the commentary sheet at that tab; other counts are not taken. */
    fun showCommentary(context: ActionContext, args: ItemActions.ItemActionArgs, type: CoreActionType): Boolean {
        val tab = when (type) {
            CoreActionType.LIKE -> CommentTab.LIKES
            CoreActionType.COMMENT -> CommentTab.COMMENTS
            CoreActionType.FLIP -> CommentTab.FLIPS
            else -> return false
        }
        val section = sectionOf(context, args)
        context.activity.startActivity(CommentaryPresenter.createIntent(context.activity, args.item, section, tab, false, section.isMagazine, context.usageSourceNavFrom))
        return true
    }

    fun flipItem(context: ActionContext, args: ItemActions.ItemActionArgs) =
        SocialActions.flipItem(context.activity, "flipboard", context.section, args.item, context.usageSourceNavFrom, null)

    fun openFlipCompose(context: ActionContext, target: FlipTargets) = when (target) {
        is FlipTargets.ItemTarget -> SocialActions.flipItem(context.activity, target.service ?: "flipboard", context.section, target.item, context.usageSourceNavFrom, null)
        is FlipTargets.UrlTarget -> SocialActions.openFlipboardItem(context.activity, target.url, context.section, context.usageSourceNavFrom)
    }

    /** A fediverse item reposted at its own service. */
    fun boost(context: ActionContext, item: FeedItemWrapper) = openFlipCompose(context, FlipTargets.ItemTarget(item.item, item.item.service))

    fun showOverflow(context: ActionContext, args: OverflowActions.Args) = OverflowActions.show(context, args)
}
