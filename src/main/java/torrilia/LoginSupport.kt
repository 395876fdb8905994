package torrilia

import flipboard.service.FlipboardManager

/** Whether the user can sign in from here: not in a read-only run of the app. */
object LoginSupport {
    @JvmStatic
    fun canLogin(): Boolean = !FlipboardManager.instance.isReadOnly
}
