package torrilia

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.ItemLinkOpener
import flipboard.service.FlipboardManager

object SectionRouter {
    /** Social actions need a signed-in user: an anonymous one is sent to the login screen first. */
    @JvmStatic
    fun isLoginRequired(): Boolean = FlipboardManager.instance.user.isAnonymous()

    /** Opens the section [sectionId] (in the section screen) in place of the screen asked for. */
    @JvmStatic
    fun routeToSection(activity: FlipboardActivity, navFrom: String, sectionId: String) {
        ItemLinkOpener.buildSectionLink(sectionId).open(activity, navFrom)
    }
}
