package sso

import android.content.Context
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
}
