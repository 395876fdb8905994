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

/** Logs the stand-in's reader in through flap's login, as the login screen does. */
fun logInSeedReader() = FlipboardManager.instance.signIn(FlipboardManager.instance.flapClient.getFlapService().login("reader", "readersecret", null).blockingFirst(), false)
