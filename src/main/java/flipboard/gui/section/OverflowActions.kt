package flipboard.gui.section

import android.net.Uri
import android.view.View
import com.flipboard.customFeed.CustomFeedNavigator
import flipboard.core.R
import flipboard.gui.ActionSheet
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.SocialActions

/** The menu of an item's overflow button in a feed. */
object OverflowActions {
    /** The [item] whose [anchor] button was tapped; [fromItemView] when the button is on the item's own view. */
    class Args(val item: FeedItem, val anchor: View, val fromItemView: Boolean = false)

    /** Offers the item's page on the web, showing less like it, tuning the user's custom feed it is in, and flagging it. */
    fun show(context: ActionContext, args: Args) {
        val activity = context.activity
        val item = args.item
        val sheet = ActionSheet(activity)
        item.sourceURL?.takeIf { it.isNotBlank() }?.let { url ->
            sheet.addItem(R.string.view_on_web_popover) { SocialActions.openUriExternally(activity, Uri.parse(url)) }
        }
        if (item.canMute || FlipboardManager.instance.isShowLessEnabled() && context.section?.isMagazine == true) {
            sheet.addItem(R.string.show_less_like_this) {
                SectionTasks.showMuteDialog(activity, item, context.section, SectionTasks.buildMuteOptions(activity, item, context.section, context.usageSourceNavFrom), context.usageSourceNavFrom)
            }
        }
        context.section?.takeIf { it.isBoard }?.let { board ->
            sheet.addItem(R.string.tune_custom_feed) { CustomFeedNavigator.openCustomFeedTuning(activity, item, board, context.usageSourceNavFrom) }
        }
        sheet.addItem(R.string.flag_inappropriate) { SectionTasks.flagItem(activity, item, context.section, context.usageSourceNavFrom) }
        sheet.show()
    }
}
