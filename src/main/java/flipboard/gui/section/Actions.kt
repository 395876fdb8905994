package flipboard.gui.section

import flipboard.util.FlipLog

/**
 * The item actions that the item screens' buttons take. Liking, sharing, flipping, boosting and
 * the comments are the social actions' (J9, J10) and the flip composer's (J12): until those are in
 * the build, these buttons only log that they were tapped.
 */
object Actions {
    private val log = FlipLog.create("actions")

    private fun waits(action: String, context: ActionContext) = log.d { "$action from ${context.usageSourceNavFrom} waits for its job" }

    fun like(context: ActionContext, args: ItemActions.ItemActionArgs) = waits("like", context)

    fun unlike(context: ActionContext, args: LikeActions.UnlikeActionArgs) = waits("unlike", context)

    fun share(context: ActionContext, args: ShareActions.Args) = waits("share", context)

    fun showComments(context: ActionContext, args: ItemActions.ItemActionArgs) = waits("comments", context)

    fun flipItem(context: ActionContext, args: ItemActions.ItemActionArgs) = waits("flip", context)

    fun openFlipCompose(context: ActionContext, target: FlipTargets) = waits("flip compose", context)

    fun boost(context: ActionContext, item: FeedItemWrapper) = waits("boost", context)

    fun showOverflow(context: ActionContext, args: OverflowActions.Args) = OverflowActions.show(context, args)
}
