package flipboard.util
import flipboard.activities.FlipboardActivity
import flipboard.model.ConfigService
import flipboard.model.FeedItem
object SocialActions {
    @JvmStatic fun openItem(item: FeedItem, act: FlipboardActivity, from: String) {}
    @JvmStatic fun requestLogin(activity: FlipboardActivity, cService: ConfigService, loginObserver: LoginObserver) {}
    fun interface LoginObserver { fun onLogin(loggedIn: Boolean, service: ConfigService) }
}
