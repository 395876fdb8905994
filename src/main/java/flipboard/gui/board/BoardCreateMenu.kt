package flipboard.gui.board

import com.flipboard.customFeed.CustomFeedNavigator
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActionSheet
import flipboard.toolbox.usage.UsageEvent
import ui.createmagazine.CreateMagazinePresenter

/** Home's edit menu: make a magazine for home (its result comes back to home), or a custom board. */
class BoardCreateMenu(private val activity: FlipboardActivity, private val method: UsageEvent.MethodEventData) {
    fun show() {
        ActionSheet(activity)
            .setTitle(R.string.edit_home_title)
            .addItem(R.string.create_magazine_for_home) {
                activity.startActivityForResult(CreateMagazinePresenter.createIntent(activity, true, method.name, null), REQUEST_CODE_CREATE_BOARD)
            }
            .addItem(R.string.create_custom_board) { CustomFeedNavigator.openCustomFeed(activity, method.name) }
            .show()
    }

    companion object {
        /** The request code whose result home's carousel reads (the new magazine's id, whether it is on home). */
        const val REQUEST_CODE_CREATE_BOARD = 1338
    }
}
