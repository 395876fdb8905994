// Stand-in for the Google sign-in that the YouTube login runs (Google Sign-In of Play services, which
// cannot be had here): its screen is the sign-in stand-in's (SsoSignInActivity), whose account
// token the app hands to flap as the server auth code.
package signin

import android.app.Activity
import android.content.Intent
import torrilia.AccountHelper

interface YouTubeSignInListener {
    fun onSignInAborted(signInMethod: AccountHelper.SignInMethod)
    fun onSignInSuccess(serviceId: String, serverAuthCode: String, email: String?, displayName: String?)
    fun onSignInError(serviceId: String, message: String?, requestCode: String?)
}

class YouTubeSignInHelper(
    private val activity: Activity,
    private val provider: SignInProvider,
    private val requestCode: Int,
    private val listener: YouTubeSignInListener,
) {
    enum class SignInProvider(val serviceId: String) { YouTube("youtube") }

    fun start(activity: Activity) {
        activity.startActivityForResult(SsoSignIn.signInIntent(activity, provider.serviceId), requestCode)
    }

    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != this.requestCode) return
        val token = data?.getStringExtra(SsoSignIn.EXTRA_TOKEN)
        val error = data?.getStringExtra(SsoSignIn.EXTRA_ERROR)
        when {
            resultCode == Activity.RESULT_OK && token != null -> listener.onSignInSuccess(provider.serviceId, token, null, null)
            error != null -> listener.onSignInError(provider.serviceId, error, requestCode.toString())
            else -> listener.onSignInAborted(AccountHelper.SignInMethod.google)
        }
    }
}
