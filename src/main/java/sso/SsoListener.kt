package sso

import torrilia.AccountHelper

/** Hears how a sign-in with a service ended. */
interface SsoListener {
    fun onSsoToken(serviceId: String, token: String, password: String?, map: String?)
    fun onSsoError(serviceId: String, errorMessage: String?, errorReason: String?)
    fun onSsoCancelled(signInMethod: AccountHelper.SignInMethod)
}
