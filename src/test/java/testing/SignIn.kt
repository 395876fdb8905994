package testing

import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.service.userSettings

/** Signs in the flap stand-in's reader (user 1001 of its seed) in place of whoever was signed in. */
fun signInSeedReader() {
    FlipboardManager.instance.resetUser()
    userSettings.edit().putString(User.UID_KEY, "1001").commit()
    FlipboardManager.instance.user.setAccount(Account("flipboard", "reader@flipboard.example", "Rea Der"))
}
