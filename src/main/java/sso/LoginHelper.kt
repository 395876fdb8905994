package sso

import android.app.Activity
import android.content.Intent
import signin.SsoSignIn
import torrilia.AccountHelper

/**
 * The login screen's sign-in services and credential store: which services are offered, their
 * sign-in screens (answered to [listener]), and the saved credential.
 */
class LoginHelper(private val activity: Activity, private val listener: SsoListener) {
    /** [requestCode] would show the service's own fix-up screen; the services here need none. */
    fun isGoogleSignInAvailable(requestCode: Int) = SsoSignIn.isAvailable(activity, AccountHelper.SignInMethod.google.name)

    fun isFacebookSignInAvailable() = SsoSignIn.isAvailable(activity, AccountHelper.SignInMethod.facebook.name)

    fun isTwitterSignInAvailable() = SsoSignIn.isAvailable(activity, AccountHelper.SignInMethod.twitter.name)

    fun isSamsungSignInAvailable(requestCode: Int, fallbackRequestCode: Int) = SsoSignIn.isAvailable(activity, AccountHelper.SignInMethod.samsung.name)

    /** Opens the service's sign-in screen; its answer comes back through [onActivityResult]. */
    fun signIn(method: AccountHelper.SignInMethod, inFirstLaunch: Boolean, loginOnly: Boolean, navFrom: String?) {
        activity.startActivityForResult(SsoSignIn.signInIntent(activity, method.name), REQUEST_SIGN_IN + method.ordinal)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val method = AccountHelper.SignInMethod.entries.getOrNull(requestCode - REQUEST_SIGN_IN) ?: return
        val token = data?.getStringExtra(SsoSignIn.EXTRA_TOKEN)
        val error = data?.getStringExtra(SsoSignIn.EXTRA_ERROR)
        when {
            resultCode == Activity.RESULT_OK && token != null -> listener.onSsoToken(method.name, token, null, null)
            error != null -> listener.onSsoError(method.name, error, "sso_error")
            else -> listener.onSsoCancelled(method)
        }
    }

    /** Asks the credential store for the saved sign-in; false when there is none to offer. */
    fun requestCredentials(autoSignIn: Boolean, requestCode: Int, callback: CredentialHelper.RequestCallback): Boolean =
        CredentialHelper.request(activity, callback)

    /** Saves [credential] (when there is one that is not saved yet), then runs [onDone]. */
    fun saveCredential(credential: AccountHelper.UserCredential?, requestCode: Int, onDone: () -> Unit) {
        if (credential != null && !credential.isStored) CredentialHelper.save(activity, credential)
        onDone()
    }

    fun deleteCredential(credential: AccountHelper.UserCredential) = CredentialHelper.delete(activity, credential)

    private companion object {
        const val REQUEST_SIGN_IN = 7100
    }
}
