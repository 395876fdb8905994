package sso

import android.app.Activity
import android.content.Context
import android.content.Intent
import signin.CredentialStore
import torrilia.AccountHelper

/** The app's saved sign-in in the device's credential store. */
object CredentialHelper {
    interface RequestCallback {
        fun onCredentialRetrieved(userCredential: AccountHelper.UserCredential)
        fun onCredentialUnavailable()
    }

    /** Hands [callback] the saved credential; false (and no call) when none is saved. */
    fun request(context: Context, callback: RequestCallback): Boolean {
        val (id, password) = CredentialStore.request(context) ?: return false
        callback.onCredentialRetrieved(AccountHelper.UserCredential(id, password, isStored = true))
        return true
    }

    fun save(context: Context, credential: AccountHelper.UserCredential) = CredentialStore.save(context, credential.id, credential.password)

    fun delete(context: Context, credential: AccountHelper.UserCredential) = CredentialStore.delete(context, credential.id)

    /** Tells [onResult] whether the saved credential is the one of [id] (an email or username). */
    fun verifyAccount(context: Context, id: String, onResult: (Boolean) -> Unit) = onResult(CredentialStore.request(context)?.first == id)

    /** Saves [id] with its new [password] in place of the saved credential, then runs [onDone]; [requestCode] is the store's confirmation's. */
    fun requestVerification(activity: Activity, id: String, password: String, requestCode: Int, onDone: () -> Unit) {
        CredentialStore.save(activity, id, password)
        onDone()
    }

    /** The store asks no confirmation here, so there is no answer to take. */
    fun handleActivityResult(requestCode: Int, data: Intent?) {}
}
