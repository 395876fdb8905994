package torrilia

import flipboard.service.FlipboardManager

object UserSession {
    /** No account is signed in. */
    @JvmStatic
    fun isAnonymousUser(): Boolean = FlipboardManager.instance.user.isAnonymous()
}
