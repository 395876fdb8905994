package flipboard.activities
import login.LoginResult
class AccountLoginActivity : FlipboardActivity() {
    companion object {
        var last: ((LoginResult) -> Unit)? = null
        @JvmStatic fun startForResult(activity: FlipboardActivity, navFrom: String?, topic: TopicSection?, a: Boolean, b: Boolean, c: Boolean, d: Boolean, e: Boolean, requestCode: Int, onResult: (LoginResult) -> Unit) { last = onResult }
    }
}
class ServiceLoginActivity : FlipboardActivity()
