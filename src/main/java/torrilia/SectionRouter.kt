package torrilia

import flipboard.service.FlipboardManager

object SectionRouter {
    /** Social actions need a signed-in user: an anonymous one is sent to the login screen first. */
    @JvmStatic
    fun isLoginRequired(): Boolean = FlipboardManager.instance.user.isAnonymous()
}
