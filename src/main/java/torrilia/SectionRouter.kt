package torrilia

import android.app.Activity
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.ItemLinkOpener
import flipboard.model.Ad
import flipboard.service.FlipboardManager
import flipboard.service.Section

object SectionRouter {
    /** Social actions need a signed-in user: an anonymous one is sent to the login screen first. */
    @JvmStatic
    fun isLoginRequired(): Boolean = FlipboardManager.instance.user.isAnonymous()

    /** Opens the section [link] points at, from an item of [section] ([ad] when the item is an ad's). */
    @JvmStatic
    fun openLink(activity: Activity, link: ValidSectionLink, fromBriefing: Boolean, navFrom: String, itemId: String?, feedType: String?, ad: Ad?, section: Section?, briefingNavFrom: String) {
        ItemLinkOpener.forLink(link, ad, section).open(activity, navFrom)
    }

    /** Opens the section [sectionId] (in the section screen) in place of the screen asked for. */
    @JvmStatic
    fun routeToSection(activity: FlipboardActivity, navFrom: String, sectionId: String) {
        ItemLinkOpener.buildSectionLink(sectionId).open(activity, navFrom)
    }
}
